/*
 * Looks up phone_number_countries by resource name and reads it as a packed array of 10-bit
 * unsigned entries.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

public class PhoneNumberCountries extends PackedIntArray {

  private static final int[] mSizes = { 10 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public PhoneNumberCountries(Context context) {
    super(context, "phone_number_countries", mSpec);
  }

}
