/*
 * Converts and formats dates for display, mostly from strings that start yyyy-MM-dd, some with a
 * THH:mm time after them, read at fixed character positions. String inputs are parsed into a
 * Calendar by parseBBXStringDate and then rendered by the platform's formatDateTime with the flag
 * sets declared at the top. Other helpers copy, truncate, count or compare Calendars.
 */
package com.evvitra.android.airshop;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeFieldType;

@SuppressLint("SimpleDateFormat")
public class DateUtils {
  /**
   * Flag sets for the platform formatter, joined with bitwise OR; DAY_OF_WEEK_SHORT_DATE_FORMAT is
   * the union of this one and the next, giving an abbreviated weekday with month and day.
   */
  public static int DAY_OF_WEEK_FORMAT = android.text.format.DateUtils.FORMAT_NO_YEAR
      | android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY
      | android.text.format.DateUtils.FORMAT_ABBREV_WEEKDAY;
  public static int SHORT_DATE_FORMAT = android.text.format.DateUtils.FORMAT_SHOW_DATE
      | android.text.format.DateUtils.FORMAT_NO_YEAR
      | android.text.format.DateUtils.FORMAT_ABBREV_MONTH;
  public static int DAY_OF_WEEK_SHORT_DATE_FORMAT = DAY_OF_WEEK_FORMAT | SHORT_DATE_FORMAT;
  public static int MONTH_FORMAT = android.text.format.DateUtils.FORMAT_NO_YEAR
      | android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_NO_MONTH_DAY
      | android.text.format.DateUtils.FORMAT_ABBREV_MONTH;

  public static int FULL_MONTH_AND_YEAR_FORMAT = android.text.format.DateUtils.FORMAT_NO_MONTH_DAY
      | android.text.format.DateUtils.FORMAT_SHOW_YEAR;

  public static final SimpleDateFormat bbxDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
  public static final SimpleDateFormat bbxDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
  /**
   * Unlike the two patterns above, this one and monthFormat follow the device's default locale.
   */
  public static final SimpleDateFormat labelTimeFormat = new SimpleDateFormat("h:mm");
  public static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM d", Locale.US);
  public static final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");

  /**
   * Builds a new Calendar in the same time zone that holds only the input's calendar date, with
   * every time field zeroed; the input is left unchanged.
   */
  public static Calendar copyDate(Calendar date) {
    Calendar out = Calendar.getInstance(date.getTimeZone());
    out.set(Calendar.YEAR, date.get(Calendar.YEAR));
    out.set(Calendar.MONTH, date.get(Calendar.MONTH));
    out.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
    out.set(Calendar.HOUR_OF_DAY, 0);
    out.set(Calendar.MINUTE, 0);
    out.set(Calendar.SECOND, 0);
    out.set(Calendar.MILLISECOND, 0);
    return out;
  }

  /**
   * Reads the half-day field, so 14:05 gives "p" and 09:30 gives "a".
   */
  public static String amPm(DateTime time) {
    int halfDay = time.get(DateTimeFieldType.halfdayOfDay());
    return halfDay == DateTimeConstants.AM ? "a" : "p";
  }

  // Day ranges from 0 to 6
  public static int relativeDayOfWeek(Calendar c) {
    int first = c.getFirstDayOfWeek(); // SUNDAY is 1
    int curr = c.get(Calendar.DAY_OF_WEEK);
    // Negatives wrap by a week: with Monday (2) first, a Sunday (1) gives 1 - 2 = -1, then 6.
    int relative = curr - first;
    if (relative < 0) {
      relative += 7;
    }
    return relative;
  }

  /**
   * Steps a copy of start forward a day at a time while it is before end, so a partial day counts
   * as a whole one and an end at or before start gives 0. The check on i stops the loop after at
   * most daysLimit + 1 steps.
   */
  public static int daysBetween(Calendar start, Calendar end, int daysLimit) {
    int i = 0;
    Calendar c = (Calendar) start.clone();
    for (; c.before(end) && i <= daysLimit; i++) {
      c.add(Calendar.DAY_OF_MONTH, 1);
    }
    return i;
  }

  /**
   * Copies the Date's fields through its local-time getters into a Calendar for the default zone;
   * MILLISECOND is not set and keeps the value from the current time.
   */
  public static Calendar toCalendar(Date date) {
    Calendar out = Calendar.getInstance();
    out.set(Calendar.YEAR, date.getYear() + 1900);
    out.set(Calendar.MONTH, date.getMonth());
    out.set(Calendar.DAY_OF_MONTH, date.getDate());
    out.set(Calendar.HOUR_OF_DAY, date.getHours());
    out.set(Calendar.MINUTE, date.getMinutes());
    out.set(Calendar.SECOND, date.getSeconds());
    return out;
  }

  /**
   * Truncates the given Calendar in place and returns that same instance, unlike copyDate.
   */
  public static Calendar atMidnight(Calendar c) {
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c;
  }

  private static Calendar parseBBXStringDate(String str) {
    Calendar ret = Calendar.getInstance();
    parseBBXStringDate(str, ret);
    return ret;
  }

  /**
   * Reads fixed positions, so separators are not checked and a string under ten characters throws;
   * month digits 07 become Calendar month 6. Only year, month and day are set, so the calendar
   * keeps its previous time of day.
   */
  public static void parseBBXStringDate(String str, Calendar c) {
    String yearStr = str.substring(0, 4);
    String monthStr = str.substring(5, 7);
    String dateStr = str.substring(8, 10);
    int year = Integer.parseInt(yearStr);
    int month = Integer.parseInt(monthStr) - 1;
    int date = Integer.parseInt(dateStr);
    c.set(year, month, date);
  }

  public static String formatDateRange(Context c, Calendar startDate, Calendar endDate, int flags) {
    return android.text.format.DateUtils.formatDateRange(c, startDate.getTimeInMillis(), endDate.getTimeInMillis(),
        flags);
  }

  /**
   * Parses into a new Calendar, which starts at the current time, then hands it to the
   * four-argument overload, which parses again into it and formats.
   */
  private static String formatBBXStringDate(Context c, String formattedStr, int flags) {
    Calendar calendar = parseBBXStringDate(formattedStr);
    return formatBBXStringDate(c, formattedStr, flags, calendar);
  }

  private static String formatBBXStringDate(Context c, Date date, int flags) {
    Calendar calendar = Calendar.getInstance();
    return formatDate(c, date, flags, calendar);
  }

  private static String formatBBXStringDate(Context c, String formattedStr, int flags, Calendar calendar) {
    parseBBXStringDate(formattedStr, calendar);
    return android.text.format.DateUtils.formatDateTime(c, calendar.getTimeInMillis(), flags);
  }

  private static String formatDate(Context c, Date date, int flags, Calendar calendar) {
    calendar.setTime(date);
    return formatDate(c, calendar, flags);
  }

  public static String formatDate(Context c, Calendar calendar, int flags) {
    return android.text.format.DateUtils.formatDateTime(c, calendar.getTimeInMillis(), flags);
  }

  public static String shortAmPm(Context c, String utcDate) {
    String ret;
    // Only the US locale gets the short 12-hour form with an a/p suffix.
    if (!c.getResources().getConfiguration().locale.equals(Locale.US)) {
      ret = utcDate.substring(11, 16);
    } else {
      // Hour digits sit at positions 11-12 and the minutes are taken with their colon, so "T18:40"
      // yields hour 18 and ":40".
      String hour = utcDate.substring(11, 13);
      String minutes = utcDate.substring(13, 16);
      int hourInt = Integer.parseInt(hour);
      // Maps to 12-hour form without a leading zero: hour 00 gives "12:05a", 12 gives "12:30p", 09
      // gives "9:15a" and 18 gives 18 - 12 = 6, so "6:40p".
      switch (hourInt) {
      case 0:
        ret = "12" + minutes + "a";
        break;
      case 12:
        ret = hourInt + minutes + "p";
        break;
      default:
        if (hourInt < 12) {
          ret = hourInt + minutes + "a";
        } else {
          int reducedHour = hourInt - 12;
          ret = reducedHour + minutes + "p";
        }
        break;
      }
    }

    return ret;
  }

  public static String dayOfWeek(Context c, String utcDate) {
    return formatBBXStringDate(c, utcDate, DAY_OF_WEEK_FORMAT);
  }

  /**
   * Inverse of relativeDayOfWeek: moves the current week to its first day, then adds the offset,
   * so with Sunday first an offset of 2 gives Tuesday's label.
   */
  public static String dayOfWeek(Context c, int relativeDayOfWeek) {
    Calendar c1 = Calendar.getInstance();
    c1.set(Calendar.DAY_OF_WEEK, c1.getFirstDayOfWeek());
    c1.add(Calendar.DAY_OF_WEEK, relativeDayOfWeek);
    return formatDate(c, c1, DAY_OF_WEEK_FORMAT);
  }

  public static String shortDate(Context c, String utcDate) {
    return formatBBXStringDate(c, utcDate, SHORT_DATE_FORMAT);
  }

  public static String shortDate(Context c, String utcDate, Calendar calendar) {
    return formatBBXStringDate(c, utcDate, SHORT_DATE_FORMAT);
  }

  public static String dayOfWeekShortDate(Context c, String utcDate) {
    return formatBBXStringDate(c, utcDate, DAY_OF_WEEK_SHORT_DATE_FORMAT);
  }

  /**
   * Uses the fixed US "MMM d" pattern rather than the platform formatter, so month abbreviations
   * stay in English and the day is not padded.
   */
  public static String shortDateForMatching(String simpleDate) {
    return shortDateFormat.format(parseBBXStringDate(simpleDate).getTime());
  }

  public static String longMonth(Context c, String utcDate) {
    return formatBBXStringDate(c, utcDate, android.text.format.DateUtils.FORMAT_SHOW_DATE);
  }

  public static String month(Context c, String utcDate) {
    return formatBBXStringDate(c, utcDate, MONTH_FORMAT);
  }

  public static String month(Context c, Date date) {
    return formatBBXStringDate(c, date, MONTH_FORMAT);
  }

  public static String fullMonthAndYear(Context c, String utcDate) {
    return formatBBXStringDate(c, utcDate, FULL_MONTH_AND_YEAR_FORMAT);
  }

  /**
   * Takes characters 8-9 and drops one leading zero, so "05" becomes "5" while "10" stays.
   */
  public static String dayOfMonth(Context c, String utcDate) {
    String ret = utcDate.substring(8, 10);
    if (ret.charAt(0) == '0') {
      ret = ret.substring(1);
    }
    return ret;
  }

  public static String year(Context c, String utcDate) {
    String ret = utcDate.substring(0, 4);
    return ret;
  }

  // Takes something of the form yyyy-mm-dd
  public static boolean hasPast(String simpleDate) {
    Calendar cal = Calendar.getInstance();

    try {
      cal.setTime(bbxDateFormat.parse(simpleDate));
    } catch (ParseException e) {
      e.printStackTrace();
    }
    // The parsed date falls at midnight in the default zone, so a date equal to today already
    // counts as past.
    return cal.before(Calendar.getInstance());
  }

}
