/*
 * Immutable airline value. Sorting uses the short name first, while equals and hashCode use only
 * the code.
 */
package com.google.android.apps.onthefly.boombox.data;

import java.io.Serializable;

/**
 * An airline of a result, keyed by its code. Carriers sort by short name, then code.
 */
public class Carrier implements Comparable<Carrier>, Serializable {
  private static final long serialVersionUID = 1L;

  private final String code;
  private final String shortName;

  public Carrier(String code, String shortName) {
    this.code = code;
    this.shortName = shortName;
  }

  public String getCode() {
    return code;
  }

  public String getShortName() {
    return shortName;
  }

  @Override
  public int compareTo(Carrier other) {
    // Equal short names fall back to the code, so "AB" sorts before "CD" under the same name.
    int cmp = shortName.compareTo(other.shortName);
    return cmp != 0 ? cmp : code.compareTo(other.code);
  }

  @Override
  public boolean equals(Object other) {
    // compareTo can return nonzero for two equal carriers when they share a code but have
    // different short names.
    return other instanceof Carrier && code.equals(((Carrier) other).code);
  }

  @Override
  public int hashCode() {
    return code.hashCode();
  }
}
