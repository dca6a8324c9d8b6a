/*
 * Loads city_countries as a packed array of 10-bit unsigned entries, so each entry lies in the
 * range 0 to 1023.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class CityCountries extends PackedIntArray {
  private static final int mRawId = R.raw.city_countries;
  private static final int[] mSizes = { 10 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public CityCountries(Context context) {
    super(context, mRawId, mSpec);
  }
}
