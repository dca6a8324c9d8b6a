/*
 * Loads the phone_number_regions resource by name as a packed array of 15-bit unsigned entries.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

public class PhoneNumberRegions extends PackedIntArray {

  private static final int[] mSizes = { 15 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public PhoneNumberRegions(Context context) {
    super(context, "phone_number_regions", mSpec);
  }

}
