/*
 * Wraps the airport_name_indices raw resource as a bit-packed array of 16-bit unsigned entries,
 * where index i reads bits 16*i through 16*i+15.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class AirportNameIndices extends PackedIntArray {
  private static final int mRawId = R.raw.airport_name_indices;
  private static final int[] mSizes = { 16 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public AirportNameIndices(Context context) {
    super(context, mRawId, mSpec);
  }
}
