/*
 * Loads currency_symbol_indices as a packed array of 16-bit unsigned entries, read by index with
 * the inherited get or iterator.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class CurrencySymbolIndices extends PackedIntArray {
  private static final int mRawId = R.raw.currency_symbol_indices;
  private static final int[] mSizes = { 16 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public CurrencySymbolIndices(Context context) {
    super(context, mRawId, mSpec);
  }
}
