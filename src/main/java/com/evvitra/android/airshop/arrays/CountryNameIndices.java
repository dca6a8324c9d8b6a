/*
 * Wraps country_name_indices as a packed array of 16-bit unsigned entries, each two bytes wide and
 * aligned to a byte boundary.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class CountryNameIndices extends PackedIntArray {
  private static final int mRawId = R.raw.country_name_indices;
  private static final int[] mSizes = { 16 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public CountryNameIndices(Context context) {
    super(context, mRawId, mSpec);
  }
}
