/*
 * Identifies a cached icon by airline code and pixel size; equality and hashing both come from the
 * precomputed string form, so two keys match exactly when their strings match.
 */
package com.evvitra.android.airshop.content;

import java.util.Locale;

public class AirlineIconKey {
  private final String airlineCode;
  private final int sizePixels;
  private final String stringValue;

  public AirlineIconKey(String airlineCode, int sizePixels) {
    this.airlineCode = airlineCode.toLowerCase(Locale.US);
    this.sizePixels = sizePixels;
    // The string uses the code as passed in, before lowercasing, e.g. "ab" at 48 gives {code: ab,
    // size: 48}.
    this.stringValue = "{code: " + airlineCode + ", size: " + Integer.toString(sizePixels) + "}";
  }

  @Override
  public String toString() {
    return stringValue;
  }

  public String getAirlineCode() {
    return airlineCode;
  }

  public int getSizePixels() {
    return sizePixels;
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof AirlineIconKey && ((AirlineIconKey)obj).stringValue.equals(stringValue);
  }
}
