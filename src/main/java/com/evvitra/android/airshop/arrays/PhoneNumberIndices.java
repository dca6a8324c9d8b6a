/*
 * Loads the phone_number_indices resource by name as a packed array of 16-bit unsigned entries.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

public class PhoneNumberIndices extends PackedIntArray {

  private static final int[] mSizes = { 16 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public PhoneNumberIndices(Context context) {
    super(context, "phone_number_indices", mSpec);
  }

}
