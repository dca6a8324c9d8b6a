package com.evvitra.android.airshop.data;

/**
 * Plain holder for a country's code, name and currency.
 */
public class UpdatedCountry {
  public String code;
  public String name;
  public String currency;
  public UpdatedCountry(String code, String name, String currency) {
    this.code = code;
    this.name = name;
    this.currency = currency;
  }
}
