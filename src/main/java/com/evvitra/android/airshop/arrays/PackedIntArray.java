/*
 * Holds a resource's bytes and reads unsigned integers packed back to back, most significant bit
 * first, with no padding between them. A PackedIntArraySpec gives each record's field widths and
 * offsets. get turns a record and field into a bit position, and getBits extracts the value.
 * Subclasses pass a resource id or name along with their spec.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.evvitra.android.airshop.AirShopApplication;
import com.evvitra.android.airshop.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class PackedIntArray implements Iterable<Integer> {
  private byte[] mArray;
  private PackedIntArraySpec mSpec;

  private static final String TAG = Logging.createTag("PackedIntArray"); 

  /*
   * Read an array in from a raw resource.
   */
  public PackedIntArray(Context context, int rawId, PackedIntArraySpec spec) {
    mSpec = spec;
    try {
      InputStream in = context.getResources().openRawResource(rawId);
      try {
        mArray = ByteStreams.toByteArray(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      Log.e(TAG, "failed to read array data", e);
    }
  }

  /*
   * Read an array from a named resource.
   */
  public PackedIntArray(Context context, String name, PackedIntArraySpec spec) {
    // Resolves the name to a raw resource id in the application package, then reads the data as
    // the id constructor does.
    this(context, 
        context.getResources().getIdentifier(
            name, "raw", AirShopApplication.class.getPackage().getName()), 
        spec);
  }

  public int length() {
    // Counts whole records only: a 10-byte array with 16-bit records gives 80/16 = 5, and any
    // trailing bits are dropped.
    return mArray.length*8/mSpec.mSize;
  }

  public int get(int index) {
    return get(index, 0);
  }

  public int get(int index, int field) {
    int offset = mSpec.mSize*index + mSpec.mOffsets[field];
    int size = mSpec.mSizes[field];
    return getBits(offset, size);
  }

  public int getBits(int offset, int size) {
    // For example, with offset 5 and size 6: end is 10, byteOffset 0, bitOffset 5, lastByte 1 and
    // lastByteCrop 5. Byte 0, masked by startMask[5], keeps its low 3 bits, and then the top 3
    // bits of byte 1 are appended.
    int end = offset+size-1, byteOffset = offset>>3, bitOffset = offset&7,
        lastByte = end>>3, lastByteCrop = 7-(end&7), ret;
    ret = 0;
    for (int i = byteOffset; i <= lastByte; ++i) {
      // Bytes are signed; convert to the unsigned value
      int fromThisByte = (int)mArray[i];
      if (fromThisByte < 0)
        fromThisByte += 256;

      if (i == byteOffset)
        fromThisByte &= startMask[bitOffset];
      if (i < lastByte) {
        ret = ret<<8 | fromThisByte;
      } else {
        ret <<= 8-lastByteCrop;
        ret |= fromThisByte>>lastByteCrop;
      }
    }
    return ret;
  }

  /**
   * startMask[k] keeps the low 8-k bits, dropping the bits of the first byte that belong to
   * earlier fields.
   */
  private static final int[] startMask = { 0xff, 0x7f, 0x3f, 0x1f, 0xf, 0x7, 0x3, 0x1};

  @Override
  public Iterator<Integer> iterator() {
    return new PackedIntArrayIterator(this);
  }
}
