/*
 * Wraps city_name_indices as a packed array of 17-bit entries; entry i starts at bit 17*i, so
 * entry 1 spans bits 17 to 33 across three bytes.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class CityNameIndices extends PackedIntArray {
  private static final int mRawId = R.raw.city_name_indices;
  private static final int[] mSizes = { 17 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public CityNameIndices(Context context) {
    super(context, mRawId, mSpec);
  }
}
