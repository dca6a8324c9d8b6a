/*
 * Reads latlong_bin_indices as 16-bit entries and maps a bin's row and column to a flat bin
 * number.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class LatLongBinIndices extends PackedIntArray {
  private enum Fields {BIN_INDEX};

  public static final int NUM_ROWS = 32;
  public static final int BIN_SIZE = 2048;

  private static final int mRawId = R.raw.latlong_bin_indices;
  private static final int[] mSizes = { 16 };

  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);
  
  public LatLongBinIndices(Context context) {
    super(context, mRawId, mSpec);
  }

  public int getBinIndex (int index) {
    return get(index, Fields.BIN_INDEX.ordinal());
  }

  /**
   * The layout is row-major with 32 columns: binLat 3 and binLon 5 give 3*32+5 = 101.
   */
  public static int binNumber(int binLat, int binLon) {
    return binLat*32 + binLon; 
  }
}
