/*
 * Loads city_regions as a packed array of 10-bit unsigned entries, addressed by index through the
 * inherited get.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class CityRegions extends PackedIntArray {
  private static final int mRawId = R.raw.city_regions;
  private static final int[] mSizes = { 10 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public CityRegions(Context context) {
    super(context, mRawId, mSpec);
  }
}
