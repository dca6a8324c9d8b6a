package com.evvitra.android.airshop.arrays;

import java.util.Iterator;
import java.util.NoSuchElementException;

/*
 * Iterates the entries of a packed array in index order, from get(0) to get(length()-1).
 */
public class PackedIntArrayIterator implements Iterator<Integer> {
  private final PackedIntArray mArray;
  private int mIndex = 0;

  public PackedIntArrayIterator(PackedIntArray array) {
    mArray = array;
  }

  @Override
  public boolean hasNext() {
    return mIndex < mArray.length();
  }

  @Override
  public Integer next() {
    if (!hasNext())
      throw new NoSuchElementException();
    return mArray.get(mIndex++);
  }
}
