/*
 * Wraps currency_plural_indices as a packed array of 16-bit unsigned entries, read by index with
 * the inherited get.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class CurrencyPluralIndices extends PackedIntArray {
  private static final int mRawId = R.raw.currency_plural_indices;
  private static final int[] mSizes = { 16 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public CurrencyPluralIndices(Context context) {
    super(context, mRawId, mSpec);
  }
}
