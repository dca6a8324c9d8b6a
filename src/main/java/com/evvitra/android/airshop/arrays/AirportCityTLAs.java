/*
 * Reads the airport_city_tlas raw resource as a packed array in which every entry is a single
 * 15-bit unsigned field, read through the inherited get.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class AirportCityTLAs extends PackedIntArray {
  private static final int mRawId = R.raw.airport_city_tlas;
  private static final int[] mSizes = { 15 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public AirportCityTLAs(Context context) {
    super(context, mRawId, mSpec);
  }
}
