/*
 * Reads trie nodes from the airport_trie resource, with each node starting at bit gcdIndex*7, so
 * nodes are aligned to 7-bit steps. A node holds an 8-bit match count, then 27 bits read by
 * childBits, then that many 14-bit matches, then 21-bit child entries. Callers pass the node's
 * gcdIndex to every accessor.
 */
package com.evvitra.android.airshop.arrays;

import android.content.Context;

import com.evvitra.android.airshop.R;

public class AirportTrie extends PackedIntArray {
  private enum Fields {NUM_MATCHES, CHILD_BITS, MATCH, CHILD};

  private static final int mRawId = R.raw.airport_trie;
  private static final int[] mSizes = {8, 27, 14, 21};
  private static final int GCD = 7;

  private static PackedIntArraySpec mSpec = new PackedIntArraySpec(mSizes);

  public AirportTrie(Context context) {
    super(context, mRawId, mSpec);
  }

  private int size(Fields f) {
    return mSizes[f.ordinal()];
  }

  public int numMatches(int gcdIndex) {
    int offset = gcdIndex*GCD;
    return getBits(offset, size(Fields.NUM_MATCHES));
  }

  public int childBits(int gcdIndex) {
    int offset = gcdIndex * GCD + size(Fields.NUM_MATCHES);
    return getBits(offset, size(Fields.CHILD_BITS));
  }

  public int match(int gcdIndex, int index) {
    int offset = gcdIndex * GCD + size(Fields.NUM_MATCHES);
    offset += size(Fields.CHILD_BITS);
    offset += size(Fields.MATCH) * index;
    return getBits(offset, size(Fields.MATCH));
  }

  public int child(int gcdIndex, int index) {
    int offset = gcdIndex * GCD + size(Fields.NUM_MATCHES);
    offset += size(Fields.CHILD_BITS);
    // Children follow the variable-length match list, so their position depends on the count: for
    // gcdIndex 2 with 3 matches, child 0 starts at bit 14+8+27+3*14 = 91.
    offset += numMatches(gcdIndex) * size(Fields.MATCH);
    offset += size(Fields.CHILD) * index;
    return getBits(offset, size(Fields.CHILD));
  }
}
