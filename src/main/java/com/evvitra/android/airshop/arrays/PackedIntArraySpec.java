package com.evvitra.android.airshop.arrays;

/*
 * The specification of an integer array. A wrapper for the two integer
 * arrays that specify the bit sizes and offsets of the packed array fields.
 */
public class PackedIntArraySpec {
  public PackedIntArraySpec(int[] sizes) {
    mSizes = new int[sizes.length];
    mOffsets = new int[sizes.length];
    // Offsets are running sums, so {8, 27, 14, 21} gives {0, 8, 35, 49} and mSize 70.
    int offset = 0;
    for(int i = 0; i < sizes.length; ++i) {
      mSizes[i] = sizes[i];
      mOffsets[i] = offset;
      offset += sizes[i];
    }
    mSize = offset;
  }

  public int[] mSizes;
  public int[] mOffsets;
  public int mSize;
}
