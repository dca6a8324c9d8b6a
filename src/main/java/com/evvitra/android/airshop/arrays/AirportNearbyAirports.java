/*
 * Wraps airport_nearby_airports as a packed array of 15-bit unsigned entries, each read by the
 * inherited get as a value from 0 to 32767.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class AirportNearbyAirports extends PackedIntArray {
  private static final int mRawId = R.raw.airport_nearby_airports;
  private static final int[] mSizes = { 15 };
  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public AirportNearbyAirports(Context context) {
    super(context, mRawId, mSpec);
  }
}
