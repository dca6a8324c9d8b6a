package com.google.android.apps.onthefly.common;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Map;

/**
 * This class is responsible for understanding the intricacies of how currencies should be displayed
 * to users. It allows users to create new instances configured with various settings (see
 * {@link Builder}), that are subsequently used to format {@link Money} values into strings
 * suitable for end-user display.
 *
 * <p>These are intended for user-visible display, and should obviously not be used for any
 * interchange format in which the ISO 4217 codes might be useful.
 */
public class CurrencyFormat {

  /**
   * Double.MAX_VALUE is about 1.8e308, so this is 308; by default only amounts of 1e308 or more
   * get abbreviated.
   */
  public static final int DEFAULT_MAXIMUM_DIGITS = (int) Math.log10(Double.MAX_VALUE);

  private static final Map<FormatKey, DecimalFormat> CACHE = Maps.newConcurrentMap();
  private static final Map<FormatKey, DecimalFormat> ABBREVIATED_CACHE = Maps.newConcurrentMap();
  /**
   * Must stay below DEFAULT_MAXIMUM_DIGITS, which is computed at run time; declared above it, this
   * would read 0 and turn abbreviation off.
   */
  private static final CurrencyFormat DEFAULT = newBuilder().useCodeIfNoSymbol().withMaximumDigits(
      DEFAULT_MAXIMUM_DIGITS).build();

  private final FormatKey formatKey;

  public static CurrencyFormat defaultInstance() {
    return DEFAULT;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static class Builder {

    private boolean decimals = true;
    private boolean grouping = true;
    private boolean symbol = true;
    private boolean codeIfNoSymbol = false;
    /**
     * Any value up to 0 turns abbreviation off in format.
     */
    private int maximumDigits = -1;
    private int forcedDecimals = 0;

    private Builder() {}

    public Builder noDecimals() {
      this.decimals = false;
      return this;
    }

    public Builder forcedDecimals(int forcedDecimals) {
      this.decimals = true;
      this.forcedDecimals = forcedDecimals;
      return this;
    }

    public Builder useCodeIfNoSymbol() {
      this.codeIfNoSymbol = true;
      return this;
    }

    public Builder withMaximumDigits(int maximumDigits) {
      this.maximumDigits = maximumDigits;
      return this;
    }

    public Builder noGrouping() {
      this.grouping = false;
      return this;
    }

    public Builder noSymbol() {
      this.symbol = false;
      return this;
    }

    public CurrencyFormat build() {
      return new CurrencyFormat(new FormatKey(
          decimals, grouping, symbol, codeIfNoSymbol, maximumDigits, forcedDecimals));
    }
  }

  private CurrencyFormat(FormatKey formatKey) {
    this.formatKey = formatKey;
  }

  public String format(Money money) {
    BigDecimal units = money.getUnits();

    // Avoid pathological cases where good ol' %f would be better.
    String multiplier = "";
    boolean reformat = false;
    // If we have maximum digits defined, then if we have too many we can considerably shorten.
    if (formatKey.maximumDigits > 0) {
      // Strip trailing zeroes because we don't care about decimal precision (e.g., we prefer
      // $200K to $200.000K)
      units = units.stripTrailingZeros();
      // Take the number of digits to the left of the decimal point
      int whole = units.precision() - units.scale();
      // If we have too many digits
      if (whole > formatKey.maximumDigits) {
        // See if we are in a representable abbreviation range
        if (whole - 3 <= formatKey.maximumDigits) {
          // With maximumDigits 3, 1000 has whole 4, so it shifts to 1 and prints as 1K.
          int magnitude = 3;
          reformat = true;
          multiplier = "K";
          units = units.movePointLeft(magnitude);
          whole -= magnitude;
      } else if (whole - 6 <= formatKey.maximumDigits) {
          // With maximumDigits 3, 1234500 strips to 12345E2, so whole is 7. K would leave 4 whole
          // digits, too many, so M applies and units become 1.2345.
          int magnitude = 6;
          reformat = true;
          multiplier = "M";
          units = units.movePointLeft(magnitude);
          whole -= magnitude;
      } else if (whole - 9 <= formatKey.maximumDigits) {
          int magnitude = 9;
          reformat = true;
          multiplier = "B";
          units = units.movePointLeft(magnitude);
          whole -= magnitude;
        // In a lot, so pick trillions but this may be broken
      } else {
          int magnitude = 12;
          reformat = true;
          multiplier = "T";
          units = units.movePointLeft(magnitude);
          whole -= magnitude;
        }
        // Fraction digits left after the shift. For 1.2345M with a limit of 3 that is 3 - 1 = 2,
        // giving 1.23, which the one-decimal format prints as $1.2M. In the T branch whole can
        // still exceed the limit, so this can go negative and round to tens or more.
        int decimals = formatKey.maximumDigits - whole;
        units = units.setScale(decimals, RoundingMode.HALF_EVEN);
      }
    }

    // The suffix follows the whole formatted string, so where the pattern ends with the symbol it
    // comes after the symbol.
    return getDecimalFormat(money.getCurrencyCode(), reformat).format(units) + multiplier;
  }

  private DecimalFormat getDecimalFormat(CurrencyCode currencyCode, boolean reformat) {
    FormatKey key = formatKey.copyWithCurrencyCode(currencyCode);
    // TODO Plumb the decimals requirement back up
    if (reformat) {
      key = key.copyWithDecimals();
    }
    Map<FormatKey, DecimalFormat> cache = reformat ? ABBREVIATED_CACHE : CACHE;
    DecimalFormat format = cache.get(key);
    if (format == null) {
      // Uses the default locale at first build. The key holds no locale, so a cached format keeps
      // that locale afterwards.
      format = (DecimalFormat) DecimalFormat.getCurrencyInstance();
      // Set currency on its own so the default symbols can be overriden
      Currency currency = Currency.getInstance(currencyCode.name());
      format.setCurrency(currency);

      // This is a copy; the changes below apply only once passed back through
      // setDecimalFormatSymbols.
      DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
      String currencySymbol = CurrencyData.getInstance(currencyCode).getSymbol();
      if (formatKey.symbol) {
        if (currencySymbol == null && formatKey.codeIfNoSymbol) {
          currencySymbol = currencyCode.name();
        }
        symbols.setInternationalCurrencySymbol(currencySymbol);
        symbols.setCurrencySymbol(currencySymbol);
      } else {
        symbols.setInternationalCurrencySymbol("");
        symbols.setCurrencySymbol("");
      }
      format.setDecimalFormatSymbols(symbols);

      int minimumDecimals;
      int maximumDecimals;
      int currencyDecimals = currency.getDefaultFractionDigits();
      if (reformat) {
        // If we're reformatting, allow at most 1 decimal for values with suffixed magnitudes
        minimumDecimals = 0;
        maximumDecimals = 1;
      } else if (formatKey.decimals) {
        // forcedDecimals only raises the count: with 2 forced, JPY (0 digits) shows 2 and BHD (3
        // digits) still shows 3.
        minimumDecimals = Math.max(formatKey.forcedDecimals, currencyDecimals);
        maximumDecimals = Math.max(formatKey.forcedDecimals, currencyDecimals);
      } else {
        minimumDecimals = 0;
        maximumDecimals = 0;
      }
      format.setMaximumFractionDigits(maximumDecimals);
      format.setMinimumFractionDigits(minimumDecimals);

      format.setGroupingUsed(formatKey.grouping);

      cache.put(key, format);
    }
    return (DecimalFormat) format.clone();
  }

  /**
   * Key used to identify formats in the cache.
   */
  private static class FormatKey {
    private final boolean decimals;
    private final boolean grouping;
    private final boolean symbol;
    private final boolean codeIfNoSymbol;
    private final int maximumDigits;
    private final int forcedDecimals;
    private final CurrencyCode currencyCode;

    FormatKey(boolean decimals, boolean grouping, boolean symbol, boolean codeIfNoSymbol,
        int maximumDigits, int forcedDecimals) {
      this(decimals, grouping, symbol, codeIfNoSymbol, maximumDigits, forcedDecimals, null);
    }

    FormatKey(boolean decimals, boolean grouping, boolean symbol, boolean codeIfNoSymbol,
        int maximumDigits, int forcedDecimals, CurrencyCode currencyCode) {
      this.decimals = decimals;
      this.grouping = grouping;
      this.symbol = symbol;
      this.currencyCode = currencyCode;
      this.codeIfNoSymbol = codeIfNoSymbol;
      this.maximumDigits = maximumDigits;
      this.forcedDecimals = forcedDecimals;
    }

    FormatKey copyWithCurrencyCode(CurrencyCode currencyCode) {
      return new FormatKey(
          this.decimals, this.grouping, this.symbol, this.codeIfNoSymbol, this.maximumDigits,
          this.forcedDecimals, currencyCode);
    }

    FormatKey copyWithDecimals() {
      return new FormatKey(
          true, this.grouping, this.symbol, this.codeIfNoSymbol, this.maximumDigits,
          this.forcedDecimals, this.currencyCode);
    }

    /**
     * Uses the same seven fields as equals; a field added to one must go into the other, or equal
     * keys could miss each other in the cache.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result
          + ((currencyCode == null) ? 0 : currencyCode.hashCode());
      result = prime * result + (decimals ? 1231 : 1237);
      result = prime * result + (grouping ? 1231 : 1237);
      result = prime * result + (symbol ? 1231 : 1237);
      result = prime * result + (codeIfNoSymbol ? 1231 : 1237);
      result = prime * result + (maximumDigits) * 1237;
      result = prime * result + (forcedDecimals) * 1237;
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      FormatKey other = (FormatKey) obj;
      if (currencyCode != other.currencyCode) {
        return false;
      }
      if (decimals != other.decimals) {
        return false;
      }
      if (grouping != other.grouping) {
        return false;
      }
      if (symbol != other.symbol) {
        return false;
      }
      if (codeIfNoSymbol != other.codeIfNoSymbol) {
        return false;
      }
      if (maximumDigits != other.maximumDigits) {
        return false;
      }
      if (forcedDecimals != other.forcedDecimals) {
        return false;
      }
      return true;
    }
  }

}
