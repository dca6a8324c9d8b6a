/*
 * Wraps city_nearby_airports as a packed array of 15-bit entries, each returned as an unsigned int
 * by the inherited get.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class CityNearbyAirports extends PackedIntArray {
  private static final int mRawId = R.raw.city_nearby_airports;
  private static final int[] mSizes = { 15 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public CityNearbyAirports(Context context) {
    super(context, mRawId, mSpec);
  }
}
