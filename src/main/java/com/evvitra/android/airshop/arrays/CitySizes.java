/*
 * Wraps city_sizes as a packed array of 8-bit entries, one byte each, read as values from 0 to
 * 255.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class CitySizes extends PackedIntArray {
  private static final int mRawId = R.raw.city_sizes;
  private static final int[] mSizes = { 8 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public CitySizes(Context context) {
    super(context, mRawId, mSpec);
  }
}
