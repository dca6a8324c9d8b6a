package com.google.android.apps.onthefly.boombox.data;

/**
 * A city of a result. The region may be empty.
 */
public class City {
  private final String code;
  private final String name;
  private final String region;

  public City(String code, String name, String region) {
    this.code = code;
    this.name = name;
    this.region = region;
  }
}
