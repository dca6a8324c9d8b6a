/*
 * Mutable holder of an airport's code, city, coordinates, name, size and nearby airport codes. The
 * constructor fills every public field and stores the caller's list reference as given, so later
 * changes to that list show through here.
 */
package com.evvitra.android.airshop.data;

import java.util.List;

public class UpdatedAirport {
  public String code;
  public String city;
  public float latitude;
  public float longitude;
  public String name;
  public int size;
  public List<String> nearbyAirports;

  public UpdatedAirport(String code, String city, float latitude, float longitude,
                        String name, int size,
                        List<String> nearbyApts) {
    this.code = code;
    this.city = city;
    this.latitude = latitude;
    this.longitude = longitude;
    this.name = name;
    this.size = size;
    this.nearbyAirports = nearbyApts;
  }
}
