/*
 * Maps a calendar grid of seven-day rows onto integer positions, where column 0 is the locale's
 * first day of the week and position 0 is the start of the week containing the initial date. The
 * constructor builds the column-to-weekday table first because columnIndex needs it, then
 * precomputes the month and day of every position so the month-boundary checks compare array
 * entries instead of dates. Positions run from 0 to getCount() - 1, and getPosition converts a
 * date back into a position.
 */
package com.google.android.apps.onthefly.common;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;
import org.joda.time.MutablePeriod;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
* Wrapper around Java date management.
*/
public class CalendarHelper {

  /**
   * When true, every month and day accessor throws IllegalArgumentException for positions outside
   * [0, lastPosition]; getDate and getPosition do no check.
   */
  private static final boolean RANGE_CHECKS_ENABLED = true;
  
  private final LocalDate dateAtPositionZero;
  private final DateTime dateTimeAtPositionZero;
  private final LocalDate dateAtLastPosition;
  
  private final int[] weekDays;
  private int[] months;
  private int[] days;
  
  private final int count;
  private final int lastPosition;
  
  /**
   * Reused by getPosition to count whole days from dateTimeAtPositionZero, instead of allocating a
   * new period on each call.
   */
  private final MutablePeriod periodOfDays;
  
  public CalendarHelper(LocalDate initialDate, int rows) {    
    weekDays = new int[7];
    this.periodOfDays = new MutablePeriod(PeriodType.days());
    initWeekdayMap();
    
    int startDesiredDateColumn = columnIndex(initialDate);
    this.dateAtPositionZero = initialDate.minusDays(startDesiredDateColumn);
    this.dateTimeAtPositionZero = dateAtPositionZero.toDateTimeAtStartOfDay(DateTimeZone.UTC);
    
    LocalDate endDesiredDate = initialDate.plusWeeks(rows).minusDays(1);
    LocalDate rowEndDate = initialDate.plusWeeks(rows).minusDays(1);
    int daysUntilEndOfRow = 6 - columnIndex(rowEndDate);
    this.dateAtLastPosition = endDesiredDate.plusDays(daysUntilEndOfRow);
    
    // Example with Monday as the first day, rows = 2 and a Wednesday initialDate: the column is 2,
    // so position 0 is the Monday before, the extra row makes 21 cells, and dateAtLastPosition is
    // the Sunday 20 days after position 0.
    int count = rows * 7;
    if (startDesiredDateColumn > 0) {
      count += 7;
    }
    this.count = count;
    this.lastPosition = count - 1;
    
    days = new int[count];
    months = new int[count];
    initDaysAndMonths();
  }
  
  /**
   * Calendar numbers Sunday 1 to Saturday 7; the formula gives (1 + 5) % 7 + 1 = 7 for Sunday and
   * 1 for Monday, matching Joda's Monday-based numbering.
   */
  private static final int getFirstDayOfWeek() {
    // Translate from Java calendar day status to use Monday as 1st
   return (Calendar.getInstance().getFirstDayOfWeek() + 5) % 7 + 1;
  }
  
  /*
   * Get the start date (inclusive) of the week which this date occurs in
   */
  public static final LocalDate getStartOfWeek(LocalDate date) {
    // withDayOfWeek stays inside the Monday-based ISO week, so a Sunday first day can land after
    // the given date.
    LocalDate startOfWeek = date.withDayOfWeek(getFirstDayOfWeek());
    // If we have gone into the following week instead, sub 7 days.
    if (startOfWeek.isAfter(date)) {
      startOfWeek = startOfWeek.minusWeeks(1);
    }
    return startOfWeek;
  }
  
  public static int diffDays(LocalDate date1, LocalDate date2) {
    // Both dates are taken at UTC midnight so daylight-saving shifts cannot shorten a day; the
    // result is negative when date2 precedes date1.
    DateTime date1AtTime = date1.toDateTimeAtStartOfDay(DateTimeZone.UTC);
    DateTime date2AtTime = date2.toDateTimeAtStartOfDay(DateTimeZone.UTC);
    int days = new Period(date1AtTime, date2AtTime, PeriodType.days()).getDays();
    return days;
  }
  
  private void initWeekdayMap() {
    // Map each column to a Joda day of week (Monday = 1), starting at the locale's first day
    int offset = getFirstDayOfWeek() - 1;
    for (int i = 0; i < 7; i++) {
      weekDays[i] = ((i + offset) % 7) + 1;
    }
  }
  
  private void initDaysAndMonths() {
    DateTime dateTime = dateAtPositionZero.toDateTimeAtStartOfDay(DateTimeZone.UTC);
    MutableDateTime mutableDateTime = dateTime.toMutableDateTime();

    for (int i = 0; i < count; i++) {
      months[i] = mutableDateTime.getMonthOfYear();
      days[i] = mutableDateTime.getDayOfMonth();
      mutableDateTime.addDays(1);
    }
  }
  
  public int getDayOfWeek(int position) {
    return weekDays[position % 7];
  }
  
  public int columnIndex(LocalDate date) {
    int dayOfWeek = date.getDayOfWeek();
    for (int i = 0; i < 7; i++) {
      if (weekDays[i] == dayOfWeek) {
        return i;
      }
    }
    // Not reached for a valid LocalDate, since weekDays holds each value 1 to 7 once.
    return 0;
  }
  
  public int getCount() {
    return count;
  }
  
  private void rangeCheck(int position) {
    if (!RANGE_CHECKS_ENABLED) {
      return;
    }
    if (position < 0 || position > lastPosition) {
      throw new IllegalArgumentException("position " + position + 
                                         " must be within [0," + lastPosition + "]");
    }
  }
  
  public LocalDate getDate(int position) {
    return dateAtPositionZero.plusDays(position);
  }
  
  /**
   * @return a negative value if the supplied date is before the date range managed by this helper
   */
  public int getPosition(LocalDate date) {
    periodOfDays.setPeriod(dateTimeAtPositionZero, date.toDateTimeAtStartOfDay(DateTimeZone.UTC));
    return periodOfDays.getDays();
  }
  
  public int getMonth(int position) {
    rangeCheck(position);
    return months[position];
  }
  
  public int getDay(int position) {
    rangeCheck(position);
    return days[position];
  }
  
  public boolean isPreviousDayDifferentMonth(int position) {
    rangeCheck(position);
    if (position == 0) {
      // Position 0 has no earlier cell, so the previous day is in another month exactly when this
      // day is the 1st.
      return days[0] == 1;
    }
    return months[position] != months[position - 1];
  }
  
  public boolean isNextDayDifferentMonth(int position) {
    rangeCheck(position);
    if (position == lastPosition) {
      return days[lastPosition] == dateAtLastPosition.dayOfMonth().getMaximumValue();
    }
    return months[position] != months[position + 1];
  }
  
  public boolean isPreviousWeekDifferentMonth(int position) {
    rangeCheck(position);
    if (position < 7) {
      // In the first row the week before lies outside the grid, so seven days back is in an
      // earlier month when this day is 1 to 7.
      return days[position] <= 7;
    }
    return months[position] != months[position - 7];
  }
  
  public boolean isNextWeekDifferentMonth(int position) {
    rangeCheck(position);
    if (lastPosition - position < 7) {
      // In the last row, day 25 of a 31-day month exceeds 24, so seven days later falls in the
      // next month.
      return days[position] > getDate(position).dayOfMonth().getMaximumValue() - 7;
    }
    return months[position] != months[position + 7];
  }
}
