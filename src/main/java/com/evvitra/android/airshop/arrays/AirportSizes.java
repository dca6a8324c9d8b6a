/*
 * Loads airport_sizes as a packed array of 8-bit entries, so each entry occupies exactly one byte
 * of the resource.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class AirportSizes extends PackedIntArray {
  private static final int mRawId = R.raw.airport_sizes;
  private static final int[] mSizes = { 8 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public AirportSizes(Context context) {
    super(context, mRawId, mSpec);
  }
}
