/*
 * Wraps airport_tlas as a packed array of 15-bit unsigned entries, looked up by index through the
 * inherited get.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class AirportTLAs extends PackedIntArray {
  private static final int mRawId = R.raw.airport_tlas;
  private static final int[] mSizes = { 15 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public AirportTLAs(Context context) {
    super(context, mRawId, mSpec);
  }
}
