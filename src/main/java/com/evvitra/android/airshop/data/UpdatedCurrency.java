/*
 * Holds a currency's code, plural form and symbol in public fields set by the constructor.
 */
package com.evvitra.android.airshop.data;

public class UpdatedCurrency {
  public String code;
  public String plural;
  public String symbol;
  public UpdatedCurrency(String code, String plural, String symbol) {
    this.code = code;
    this.plural = plural;
    this.symbol = symbol;
  }
}
