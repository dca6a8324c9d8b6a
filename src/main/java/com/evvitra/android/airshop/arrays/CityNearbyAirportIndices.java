/*
 * Loads city_nearby_airport_indices as a packed array of 18-bit unsigned entries, read by index
 * with the inherited get.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class CityNearbyAirportIndices extends PackedIntArray {
  private static final int mRawId = R.raw.city_nearby_airport_indices;
  private static final int[] mSizes = { 18 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public CityNearbyAirportIndices(Context context) {
    super(context, mRawId, mSpec);
  }
}
