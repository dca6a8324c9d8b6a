/*
 * Money stores an amount as a long count of micros (millionths of the major unit) together with a
 * currency code that may be null. Arithmetic and comparison methods first check that currencies
 * match, and the shared ZERO constant matches any currency by identity. Every operation returns a
 * new instance, and rounding goes through BigDecimal, using HALF_EVEN unless a mode is given.
 * Parsing reads a three-letter code followed by a decimal amount, while formatting uses
 * per-currency NumberFormat instances kept in a static enum map.
 */
package com.google.android.apps.onthefly.common;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Map;

/**
 * An immutable value object that represents money or other unit of currency.
 */
public class Money implements Comparable<Money>, Serializable {
  public static final long MICROS_PER_UNIT = 1000000L;
  /**
   * Used as a BigDecimal power-of-ten shift, so it must stay in step with MICROS_PER_UNIT.
   */
  private static final int MICROS_PER_UNIT_SCALE = 6; // 10 ^ 6 == MICROS_PER_UNIT

  private static final long serialVersionUID = 1L;

  private static final CurrencyCodeCache cachedCurrencyCodes = new CurrencyCodeCache();
  public static final Money ZERO = new Money(0L, null);

  /**
   * For example, "USD1.5" gives code "USD" and 1.5 scaled to 1500000 micros. longValueExact throws
   * ArithmeticException if sub-micro digits remain or the amount overflows a long. Only the first
   * character is checked to be a letter.
   */
  public static Money fromString(String money) {
    Preconditions.checkNotNull(money);
    Preconditions.checkArgument(money.length() >= 4, "Input must be 4 characters or more");

    // The currency code is made up of the first three letters; the amount follows it
    Preconditions.checkArgument(Character.isLetter(money.charAt(0)),
        "Input should start with a 3 letter currency code");
    CurrencyCode currencyCode = cachedCurrencyCodes.getCurrencyCode(money.substring(0, 3));
    long units = new BigDecimal(money.substring(3)).scaleByPowerOfTen(MICROS_PER_UNIT_SCALE)
        .longValueExact();
    return new Money(units, currencyCode);
  }

  private final long amountInMicros;
  private final CurrencyCode currencyCode;

  public Money(final long amountInMicros, final CurrencyCode currencyCode) {
    this.amountInMicros = amountInMicros;
    this.currencyCode = currencyCode;
  }

  public final CurrencyCode getCurrencyCode() {
    return currencyCode;
  }

  /**
   * Returns the amount in micros (1E-6 of the major unit).
   */
  public final long getMicros() {
    return amountInMicros;
  }

  public BigDecimal getUnits() {
    BigDecimal units;
    if (amountInMicros == 0)
    {
        units = BigDecimal.ZERO;
    }
    else
    {
        // For example, 1500000 micros gives 1.500000, stripped to 1.5, and 10000000 gives 1E+1,
        // which the next step resets to scale 0 as 10.
        units = BigDecimal.valueOf(amountInMicros, MICROS_PER_UNIT_SCALE).stripTrailingZeros();
        if (units.scale() < 0)
        {
            units = units.setScale(0);
        }
    }

    return units;
  }

  public Money dividedBy(long divisor) {
    return dividedBy(new BigDecimal(divisor));
  }

  public Money dividedBy(BigDecimal divisor) {
    // The dividend has scale 0, so the quotient is rounded to whole micros: 1000001 / 2 is
    // 500000.5, which becomes 500000. A zero divisor throws ArithmeticException.
    long valueInMicros = new BigDecimal(amountInMicros)
        .divide(divisor, RoundingMode.HALF_EVEN)
          .longValueExact();
    return new Money(valueInMicros, currencyCode);
  }

  public Money minus(Money that) {
    assertSameCurrency(that);
    // When this is ZERO the result takes the other operand's currency, so ZERO.minus(x) keeps x's
    // code.
    return new Money(this.amountInMicros - that.getMicros(),
        this == ZERO ? that.currencyCode : this.currencyCode);
  }

  public Money plus(Money that) {
    assertSameCurrency(that);
    return new Money(this.amountInMicros + that.getMicros(),
        this == ZERO ? that.currencyCode : this.currencyCode);
  }

  public Money times(long factor) {
    // Unlike plus and minus, no currency check is needed because the factor is a plain number.
    return new Money(this.amountInMicros * factor, this.currencyCode);
  }

  public Money times(BigDecimal factor) {
    BigDecimal value = new BigDecimal(amountInMicros);
    value = value.multiply(factor);
    // Drops any fractional micros left by the factor, e.g. 3 micros times 0.5 gives 1.5, which
    // becomes 2.
    value = value.setScale(0, RoundingMode.HALF_EVEN);
    return new Money(value.longValueExact(), currencyCode);
  }

  public boolean isGreaterThan(Money that) {
    assertSameCurrency(that);
    return getMicros() > that.getMicros();
  }

  public boolean isLessThan(Money that) {
    assertSameCurrency(that);
    return getMicros() < that.getMicros();
  }

  public boolean isNegative() {
    return amountInMicros < 0;
  }

  public boolean isPositive() {
    return amountInMicros > 0;
  }

  public boolean isZero() {
    return amountInMicros == 0;
  }

  public boolean isSameCurrency(Money that) {
    // ZERO is matched by reference, not by amount, so other zero-valued instances still need an
    // equal code.
    return (this == ZERO || that == ZERO || this.currencyCode.equals(that.currencyCode));
  }

  public Money roundedToNearestUnit() {
    return round(MICROS_PER_UNIT, RoundingMode.HALF_EVEN);
  }

  public Money roundedToNearestUnit(RoundingMode roundingMode) {
    return round(MICROS_PER_UNIT, roundingMode);
  }

  public Money roundedUp() {
    return round(MICROS_PER_UNIT, RoundingMode.CEILING);
  }

  public Money roundedDown() {
    return round(MICROS_PER_UNIT, RoundingMode.FLOOR);
  }

  protected Money round(long unit, RoundingMode roundingMode) {
    BigDecimal roundingScale = new BigDecimal(unit);
    BigDecimal micros = new BigDecimal(getMicros());
    // Divides to scale 0 with the mode, then scales back up. For example, 2500000 micros gives
    // 2.5, which becomes 2 under HALF_EVEN, then 2000000, or 3000000 under CEILING.
    BigDecimal roundedMicros = micros.divide(roundingScale, roundingMode)
        .multiply(roundingScale);
    return new Money(
        roundedMicros.longValueExact(),
        currencyCode);
  }

  private void assertSameCurrency(Money that) {
    if (!isSameCurrency(that)) {
      throw new IllegalArgumentException(
          "Currency mismatch: " + currencyCode + " != " + that.currencyCode);
    }
  }

  @Override
  public String toString() {
    // Produces strings such as "USD1.5", which fromString can read back; a null code yields just
    // the amount.
    return (currencyCode != null ? currencyCode.name() : "") + getUnits().toPlainString();
  }

  /**
   * Formats the amount as a currency string for the default locale.
   */
  @Deprecated
  public String format() {
    return getFormat(currencyCode).format(getUnits());
  }

  @Override
  public int compareTo(Money that) {
    assertSameCurrency(that);
    return (this.amountInMicros < that.getMicros())
        ? -1 : ((this.amountInMicros == that.getMicros()) ? 0 : 1);
  }

  @Override
  public int hashCode() {
    final int micros = (int) (amountInMicros ^ (amountInMicros >>> 32));
    // The currency is ignored for zero amounts, so ZERO hashes like any other zero amount, which
    // keeps hashCode consistent with equals.
    final int code = (currencyCode == null || amountInMicros == 0 ? 0 : currencyCode.hashCode());

    return 29 * micros + code;
  }

  @Override
  public boolean equals(Object o) {
    boolean isEqual = true;
    if (this == o) {
      isEqual = true;
    } else if (!(o instanceof Money)) {
      isEqual = false;
    } else {
      final Money money = (Money) o;
      // Amounts must match; currencies are compared only when neither side is the ZERO instance.
      if (this.amountInMicros != money.getMicros()
          || ((this != ZERO && money != ZERO)
              && !this.currencyCode.equals(money.currencyCode))) {
        isEqual = false;
      }
    }

    return isEqual;
  }

  private static final Map<CurrencyCode, NumberFormat> FORMAT_CACHE =
      Maps.newEnumMap(CurrencyCode.class);

  /**
   * A null code gets a fresh default-locale instance, while a non-null code gets one instance,
   * created with Currency.getInstance on the code's name and shared through FORMAT_CACHE.
   */
  private static NumberFormat getFormat(CurrencyCode currencyCode) {
    NumberFormat value;
    if (currencyCode == null) {
      value = NumberFormat.getCurrencyInstance();
    } else {
      value = FORMAT_CACHE.get(currencyCode);
      if (value == null) {
        value = NumberFormat.getCurrencyInstance();
        value.setCurrency(Currency.getInstance(currencyCode.name()));
        FORMAT_CACHE.put(currencyCode, value);
      }
    }
    return value;
  }
}
