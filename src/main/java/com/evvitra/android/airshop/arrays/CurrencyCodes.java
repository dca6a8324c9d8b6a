/*
 * Loads currency_codes as a packed array of 15-bit unsigned entries, where entry i spans bits 15*i
 * through 15*i+14.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class CurrencyCodes extends PackedIntArray {
  private static final int mRawId = R.raw.currency_codes;
  private static final int[] mSizes = { 15 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public CurrencyCodes(Context context) {
    super(context, mRawId, mSpec);
  }
}
