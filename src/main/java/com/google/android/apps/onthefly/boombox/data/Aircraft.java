/*
 * Immutable holder of an aircraft type's code and short name, set in the constructor and read
 * through two getters.
 */
package com.google.android.apps.onthefly.boombox.data;

/**
 * An aircraft type of a result.
 */
public class Aircraft {
  private final String code;
  private final String shortName;

  public Aircraft(String code, String shortName) {
    this.code = code;
    this.shortName = shortName;
  }

  public String getCode() {
    return code;
  }

  public String getShortName() {
    return shortName;
  }
}
