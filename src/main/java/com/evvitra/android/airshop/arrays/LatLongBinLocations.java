/*
 * Reads latlong_bin_locations as a packed array of 16-bit entries, exposing getLocation(i) as the
 * single field of entry i.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class LatLongBinLocations extends PackedIntArray {
  private enum Fields {LOCATION};

  private static final int mRawId = R.raw.latlong_bin_locations;
  private static final int[] mSizes = { 16 };

  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public LatLongBinLocations(Context context) {
    super(context, mRawId, mSpec);
  }

  public int getLocation(int index) {
    return get(index, Fields.LOCATION.ordinal());
  }
}
