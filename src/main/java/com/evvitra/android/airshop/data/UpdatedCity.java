/*
 * Mutable holder of a city's code, country, region, coordinates, name, size and nearby airport
 * codes, all set by the constructor. The nearby list is kept as the same reference the caller
 * passes, so any later change the caller makes to that list is visible through this object.
 */
package com.evvitra.android.airshop.data;

import com.evvitra.android.airshop.Logging;

import java.util.List;

public class UpdatedCity {
  private static final boolean DEBUG = false;
  private static final String TAG = Logging.createTag("UpdatedCity");

  public String code;
  public String country;
  public String region;
  public float latitude;
  public float longitude;
  public String name;
  public int size;
  public List<String> nearbyAirports;
  public UpdatedCity(String code, String country, String region, float latitude,
                     float longitude, String name, int size,
                     List<String> nearbyApts) {
    this.code = code;
    this.country = country;
    this.region = region;
    this.latitude = latitude;
    this.longitude = longitude;
    this.name = name;
    this.size = size;
    this.nearbyAirports = nearbyApts;
  }
}
