/*
 * Lookup contract giving an airline's phone number for one country.
 */
package com.evvitra.android.airshop;

public interface AirlinePhoneDb {
  public String getPhoneNumber(String airline, String country);
}
