/*
 * Loads the airline_phone_indices raw resource as a bit-packed array of 16-bit unsigned entries,
 * read through the inherited get and iterator.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class AirlinePhoneIndices extends PackedIntArray {
  private static final int mRawId = R.raw.airline_phone_indices;
  private static final int[] mSizes = { 16 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public AirlinePhoneIndices(Context context) {
    super(context, mRawId, mSpec);
  }
}
