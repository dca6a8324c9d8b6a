/*
 * Loads airport_nearby_airport_indices as a packed array of 18-bit unsigned entries, which are
 * wider than 16 bits, so an entry can hold values up to 262143.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class AirportNearbyAirportIndices extends PackedIntArray {
  private static final int mRawId = R.raw.airport_nearby_airport_indices;
  private static final int[] mSizes = { 18 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public AirportNearbyAirportIndices(Context context) {
    super(context, mRawId, mSpec);
  }
}
