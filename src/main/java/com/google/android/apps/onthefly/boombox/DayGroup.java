/*
 * Final-field summary of a group of days, holding its stop range, carriers, first day and lowest
 * price.
 */
package com.google.android.apps.onthefly.boombox;

import com.google.android.apps.onthefly.common.Money;

import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A group of one or more days.
 */
public class DayGroup implements Comparable<DayGroup> {
  public final String label;
  public final int minStops;
  public final int maxStops;
  public final Set<String> carriers;
  public final LocalDate firstDay;
  public final Money minPrice;

  public DayGroup(
      String label, int minStops, int maxStops, Set<String> carriers,
      LocalDate firstDay, Money minPrice) {
    this.label = label;
    this.minStops = minStops;
    this.maxStops = maxStops;
    this.carriers = carriers;
    this.firstDay = firstDay;
    this.minPrice = minPrice;
  }

  /**
   * Orders groups by first day only, so two groups starting on the same day compare as equal
   * whatever their other fields hold.
   */
  @Override
  public int compareTo(DayGroup other) {
    return firstDay.compareTo(other.firstDay);
  }
}
