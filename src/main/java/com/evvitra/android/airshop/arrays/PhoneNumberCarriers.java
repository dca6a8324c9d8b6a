/*
 * Reads the raw resource named phone_number_carriers, found by name rather than by id, as a packed
 * array of 11-bit entries.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

public class PhoneNumberCarriers extends PackedIntArray {

  private static final int[] mSizes = { 11 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public PhoneNumberCarriers(Context context) {
    super(context, "phone_number_carriers", mSpec);
  }
}
