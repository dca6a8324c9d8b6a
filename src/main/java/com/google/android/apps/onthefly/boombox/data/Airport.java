/*
 * Immutable airport value whose identity is its code. compareTo, equals and hashCode all read only
 * the code, so two Airports with the same code but different names or coordinates are equal.
 */
package com.google.android.apps.onthefly.boombox.data;

import java.io.Serializable;

/**
 * An airport of a result, keyed and sorted by its code. The city is a city code.
 */
public class Airport implements Comparable<Airport>, Serializable {
  /**
   * A fixed id, so a change in the compiler-generated id cannot break reading serialized airports.
   */
  private static final long serialVersionUID = 1L;

  private final String code;
  private final String city;
  private final String name;
  private final float latitude;
  private final float longitude;

  public Airport(String code, String city, String name, float latitude, float longitude) {
    this.code = code;
    this.city = city;
    this.name = name;
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public String getCode() {
    return code;
  }

  public String getCity() {
    return city;
  }

  public String getName() {
    return name;
  }

  @Override
  public int compareTo(Airport other) {
    // Plain String order by character value, e.g. "JFK" sorts before "LAX".
    return code.compareTo(other.code);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Airport && code.equals(((Airport) other).code);
  }

  @Override
  public int hashCode() {
    return code.hashCode();
  }
}
