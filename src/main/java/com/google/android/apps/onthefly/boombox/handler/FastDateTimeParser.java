package com.google.android.apps.onthefly.boombox.handler;

import com.google.android.apps.onthefly.boombox.proto.ResultPb;

import org.joda.time.DateTimeZone;
import org.joda.time.chrono.ISOChronology;

public class FastDateTimeParser {
  private static final ISOChronology ISO_CHRONOLOGY = ISOChronology.getInstance(DateTimeZone.UTC);
  private static final char ZERO = '0';
  private static final int MILLIS_PER_MINUTE = 60 * 1000;
  private static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
  private FastDateTimeParser() {
    // Empty
  }

  /**
   * Parses two digits in chars, returning the corresponding integer value.
   * @param twoDigits A two digit array of characters
   * @param offset The offset into the array for the two digits
   * @return An int representing string value.
   */
  private static int parseTwoDigits(char[] twoDigits, int offset) {
    // Expects digits only: '0','7' gives 7. Any other character yields a wrong value, not an
    // error.
    return (10 * (twoDigits[offset] - ZERO)) + (twoDigits[offset + 1] - ZERO);
  }

  /**
   * Parses four digits as chars, returning the corresponding int value.
   * @param fourDigits A four digit array of characters.
   * @param offset The offset into the array for the four digits.
   * @return An int representing the string value.
   */
  private static int parseFourDigits(char[] fourDigits, int offset) {
    int value = 1000 * (fourDigits[offset] - ZERO);
    value += 100 * (fourDigits[offset + 1] - ZERO);
    value += 10 * (fourDigits[offset + 2] - ZERO);
    value += (fourDigits[offset + 3] - ZERO);
    return value;
  }

  /**
   * Constructs a Time object given a ISO time returned by Boombox.
   * @param boomboxIsoTime The Boombox style ISO datetime.
   * @return the Time object representing the boomboxIsoTime
   */
  public static ResultPb.Time parseBbxTime(String boomboxIsoTime) {
    // The expected layout is "yyyy-MM-ddTHH:mm+hh:mm", 22 characters with no seconds. Positions 4,
    // 7, 10, 13 and 19 are never read, and a shorter string throws ArrayIndexOutOfBoundsException.
    char[] input = boomboxIsoTime.toCharArray();
    int year = parseFourDigits(input, 0);
    int month = parseTwoDigits(input, 5);
    int day = parseTwoDigits(input, 8);
    int hour = parseTwoDigits(input, 11);
    int minute = parseTwoDigits(input, 14);
    int timezoneHoursOffset = parseTwoDigits(input, 17);
    int timezoneMinutesOffset = parseTwoDigits(input, 20);
    // Any character other than '-' at position 16 counts as '+'. A '-' negates both parts, so
    // "-05:30" gives -19,800,000 ms.
    if (boomboxIsoTime.charAt(16) == '-') {
      timezoneHoursOffset = -timezoneHoursOffset;
      timezoneMinutesOffset = -timezoneMinutesOffset;
    }
    int tzOffset = timezoneHoursOffset * MILLIS_PER_HOUR
        + timezoneMinutesOffset * MILLIS_PER_MINUTE;

    // Wall-clock fields are read as UTC, so subtracting the offset gives the true instant. For
    // example, 09:30+02:00 has a tzOffset of 7,200,000 and becomes 07:30 UTC. Out-of-range fields
    // make Joda throw.
    long boomboxIsoTimeEpoch = ISO_CHRONOLOGY.getDateTimeMillis(
        year, month, day, hour, minute, 0, 0);
    long timestamp = boomboxIsoTimeEpoch - tzOffset;

    return ResultPb.Time.newBuilder()
        .setTimestamp(timestamp)
        .setTimezoneOffset(tzOffset)
        .build();
  }
}
