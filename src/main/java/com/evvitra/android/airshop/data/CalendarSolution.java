/*
 * Holds one priced date from a calendar search, plus per-duration prices looked up by day count.
 * Ordering and cheaperThan compare price only, while equality and hashing use date and price and
 * ignore durations.
 */
package com.evvitra.android.airshop.data;

import com.google.android.apps.onthefly.common.Money;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.evvitra.android.airshop.util.Calendars;

import java.util.Calendar;
import java.util.Map;

/**
 * Representing the calendar solution for a given calendar search that has the following data
 * - A date
 * - A price
 * - A map of durations (in days) to the calendar solution duration with its price.
 *
 */
public class CalendarSolution implements Comparable<CalendarSolution> {
  private Map<Integer, CalendarSolutionDuration> durations;
  private final Calendar date;
  private Money price;

  public CalendarSolution(Calendar date, Money price) {
    this.durations = Maps.newHashMap();
    this.date = date;
    this.price = price;
  }

  /**
   * Adding the same day count again overwrites the earlier entry.
   */
  public void addDuration(int duration, Money price) {
    this.durations.put(duration, new CalendarSolutionDuration(duration, price));
  }

  /**
   * Price feeds hashCode and equals, so changing it while the object sits in a hash-based set or
   * map breaks lookups.
   */
  public void setPrice(Money price) {
    this.price = price;
  }

  public Money getPrice() {
    return this.price;
  }

  public Calendar getDate() {
    return this.date;
  }

  /**
   * Orders by Money's own ordering of price alone, so solutions on different dates with equal
   * prices compare as 0.
   */
  @Override
  public int compareTo(CalendarSolution cs) {
    return this.price.compareTo(cs.price);
  }
  
  /**
   * Throws NullPointerException when cs is null, through Guava's checkNotNull.
   */
  public boolean cheaperThan(CalendarSolution cs) {
    Preconditions.checkNotNull(cs);
    return this.price.isLessThan(cs.getPrice());
  }


  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((date == null) ? 0 : date.hashCode());
    result = prime * result + ((price == null) ? 0 : price.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    CalendarSolution other = (CalendarSolution) obj;
    if (date == null) {
      if (other.date != null)
        return false;
    } else if (!date.equals(other.date))
      return false;
    if (price == null) {
      if (other.price != null)
        return false;
    } else if (!price.equals(other.price))
      return false;
    return true;
  }

  /**
   * Returns null when no duration with that day count was added.
   */
  public CalendarSolutionDuration getDuration(int duration) {
    return this.durations.get(duration);
  }

  @Override
  public String toString() {
    return "{"+Calendars.toShortDate(date)+":"+price+"}";
  }

}
