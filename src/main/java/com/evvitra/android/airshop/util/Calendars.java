package com.evvitra.android.airshop.util;

import android.text.format.DateUtils;

import com.google.common.base.Preconditions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utiltity methods for {@link java.util.Calendar} objects.
 *
 */
public class Calendars {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Returns a date object representation of the year, month and day of month.
     */
    public static Calendar getInstance(int year, int month, int day) {
        // Starts from today at midnight, so the default time zone and a zero time of day carry
        // over. Month is 1-based: 1 means January.
        Calendar c = today();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month-1); // Calendar month field starts with 0
        c.set(Calendar.DATE, day);

        return c;
    }

    /**
     * Returns a new instance of UTC Calendar.
     */
    public static Calendar utcInstance() {
        return Calendar.getInstance(UTC);
    }

    /**
     * Returns the passed in instance of {@code Calendar} with the
     * time fields set to midnight.
     */
    public static Calendar dateOnly(Calendar instance) {
        // Mutates and returns the same instance. Pass copyOf(...) if the original must be kept.
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);

        return instance;
    }

    /**
     * Returns a copy of the input date calendar.
     */
    public static Calendar copyOf(Calendar c) {
        // The copy takes the source's time zone but the default locale, so week rules such as the
        // first day of the week can differ.
        Calendar copy = Calendar.getInstance(c.getTimeZone());
        // 17 is the number of Calendar fields.
        for (int ii = 0; ii < 17; ++ii) {
            copy.set(ii, c.get(ii));
        }
        return copy;
    }

    /**
     * Returns a Calendar object which has the given Date.
     */
    public static Calendar fromDate(Date date) {
        // Uses the default time zone and locale, and keeps the time of day from date.
        Calendar copy = Calendar.getInstance();
        copy.setTime(date);
        return copy;
    }

    /**
     * Returns the earliest Calendar instance from a set of instances.
     */
    public static Calendar earliest(Calendar first, Calendar... others) {
        // Only a strictly earlier instance replaces the current one, so ties keep the earlier
        // argument. With no others, first is returned.
        Calendar result = first;
        for (Calendar other : others) {
            if (other.before(result)) {
                result = other;
            }
        }
        return result;
    }

    /**
     * Returns the latest Calendar instance from a set of instances.
     */
    public static Calendar latest(Calendar first, Calendar... others) {
        // Only a strictly later instance replaces the current one, so ties keep the earlier
        // argument. With no others, first is returned.
        Calendar result = first;
        for (Calendar other : others) {
            if (other.after(result)) {
                result = other;
            }
        }
        return result;
    }

    /**
     * Returns a Calendar instance set to today's date but with all fields of
     * calendar set to lower bounds from Hour and less.
     *
     * @see java.util.Calendar#clear(int)
     */
    public static Calendar today() {
        return dateOnly(Calendar.getInstance());
    }

    /**
     * Returns true iff the calendars have the same year, month, and day.
     * Note, unlike Calendar's equals, this does not guarantee strict equality of time/timezone/etc.
     */
    public static boolean sameDay(Calendar calendarA, Calendar calendarB) {
        // Each calendar's fields are read in its own time zone. The same instant in two zones can
        // therefore differ, and different instants can match.
        return calendarA.get(Calendar.YEAR) == calendarB.get(Calendar.YEAR)
                && calendarA.get(Calendar.MONTH) == calendarB.get(Calendar.MONTH)
                && calendarA.get(Calendar.DAY_OF_MONTH) == calendarB.get(Calendar.DAY_OF_MONTH);

    }

    /**
     * Move the Calendar passed back to the most recent desired day of the week.
     * e.g. given a Calendar holding Wednesday 11/10, movePrevious moves it to
     * 11/8 given a desiredDayOfWeek of MON.
     */
    public static void movePrevious(Calendar c, DayOfWeek desiredDayOfWeek) {
        int currentDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        if (DayOfWeek.fromInt(currentDayOfWeek) != desiredDayOfWeek) {
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, while ordinals run from 0 to 6. Wednesday (4)
            // to MON gives 1 - 3 = -2. A positive diff, as in Monday to SAT with 6 - 1 = 5,
            // becomes -2.
            int diff = desiredDayOfWeek.ordinal() - (currentDayOfWeek - 1);
            if (diff > 0) {
                diff -= 7;
            }
            c.add(Calendar.DATE, diff);
        }
    }

    /**
     * Move the Calendar passed forward to the next desired day of the week.
     * e.g. given a Calendar holding Wednesday 11/10, moveNext moves it to
     * 11/13 given a desiredDayOfWeek of SAT.
     */
    public static void moveNext(Calendar c, DayOfWeek desiredDayOfWeek) {
        int currentDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        if (DayOfWeek.fromInt(currentDayOfWeek) != desiredDayOfWeek) {
            // Wednesday to SAT gives 6 - 3 = 3 days forward. Wednesday to MON gives 1 - 3 = -2,
            // plus 7, so 5. A calendar already on the desired day never moves.
            int diff = desiredDayOfWeek.ordinal() - (currentDayOfWeek - 1);
            if (diff < 0) {
                diff += 7;
            }
            c.add(Calendar.DATE, diff);
        }
    }

    /**
     * Parses a date in the BBX date format (yyyy-MM-dd) into a Calendar in the
     * default time zone with all other fields cleared.
     */
    public static Calendar parseBbxDate(String date) {
        Preconditions.checkNotNull(date, "date cannot be null");
        // The limit of 3 leaves any extra hyphens inside the day part, where parseInt rejects
        // them.
        String[] parts = date.split("-", 3);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid input: " + date);
        }

        try {
            int year = Integer.parseInt(parts[0]);
            // subtract 1 from month because Calendar has Jan == 0, but input is Jan == 1.
            int month = Integer.parseInt(parts[1]);
            int day = Integer.parseInt(parts[2]);

            Calendar c = Calendar.getInstance();
            // clear() drops every field first, so the result has no time of day. Calendar is
            // lenient, so a day of 32 rolls into the next month instead of failing.
            c.clear();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month - 1);
            c.set(Calendar.DAY_OF_MONTH, day);

            return c;
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Invalid input: " + date);
        }
    }

    /**
     * Formats a Calendar instance to BBX's date format.
     */
    public static String formatBbxDate(Calendar c) {
        // Locale.US keeps the digits ASCII whatever the device locale is. MONTH + 1 turns the
        // 0-based field back into a 1-based month.
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Formats a Calendar instance to a short date string.
     */
    public static String toShortDate(Calendar c) {
        return DateUtils.getMonthString(c.get(Calendar.MONTH), 3) +
                " " + c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Adds the specified number of days to the specified Calendar instance.
     * @return The modified Calendar instance.
     */
    public static Calendar addDays(Calendar c, int days) {
        c.add(Calendar.DATE, days);
        return c;
    }

    /**
     * Returns the absolute value of the number of days between two Calendar instances, ignoring
     * minor differences in the times.
     * <p/>
     * One hour (60 * 60 * 1000 = 3600000 ms) is added to the difference before dividing, so
     * small time differences do not change the result.
     */
    public static int diffDays(Calendar a, Calendar b) {
        // In either order, the hour absorbs a 23-hour daylight-saving day: 82,800,000 + 3,600,000
        // = 86,400,000, which counts as 1 day.
        return (int) ((Math.abs(b.getTimeInMillis() - a.getTimeInMillis()) + 3600000) / (1000l * 60 * 60 * 24));
    }

    /**
     * Parses the string input against the pattern to return a Calendar object.
     */
    public static Calendar parse(String pattern, String input, Calendar output) throws ParseException {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
        // Parsing uses the default locale and time zone, and only output's time is replaced.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        Date date = format.parse(input);
        output.setTime(date);
        return output;
    }

    /**
     * Enum class encapsulating the days of the week. Unlike {@link java.util.Calendar} constants,
     * the order of the values in this class is fixed regardless of locale. That is,
     * {@code SUN.ordinal() == 0} and {@code SAT.ordinal() == 6}.
     */
    public static enum DayOfWeek {
        SUN, MON, TUE, WED, THU, FRI, SAT;

        public static DayOfWeek fromInt(int value) {
            // Maps DAY_OF_WEEK 1..7 onto ordinals 0..6. (1 + 6) % 7 = 0 gives SUN, and (7 + 6) % 7
            // = 6 gives SAT.
            return values()[(value + 6) % 7];
        }

        public static DayOfWeek from(Calendar c) {
            return fromInt(c.get(Calendar.DAY_OF_WEEK));
        }

        public DayOfWeek next() {
            return values()[(ordinal() + 1) % 7];
        }

        public DayOfWeek prev() {
            // Adding 6 instead of subtracting 1 keeps the index non-negative: SUN gives (0 + 6) %
            // 7 = 6, which is SAT.
            return values()[(ordinal() + 6) % 7];
        }

        /**
         * Gets the first day of the week using {@link Calendar#getFirstDayOfWeek()}
         */
        public static DayOfWeek getFirst() {
            // Follows the default locale, so the result can be SUN or MON, for example.
            return fromInt(Calendar.getInstance().getFirstDayOfWeek());
        }

        public static boolean sameDay(Calendar calendarA, Calendar calendarB) {
            // equals also compares time, zone and settings. The field checks catch same-day
            // calendars that equals rejects.
            return calendarA.equals(calendarB) || (calendarA.get(Calendar.YEAR) == calendarB.get(Calendar.YEAR)
                    && calendarA.get(Calendar.MONTH) == calendarB.get(Calendar.MONTH)
                    && calendarA.get(Calendar.DAY_OF_MONTH) == calendarB.get(Calendar.DAY_OF_MONTH));

        }

        /**
         * Gets the last day of the week
         */
        public static DayOfWeek getLast() {
            // The day before the locale's first day, so a week starting on MON ends on SUN.
            return getFirst().prev();
        }

        /** Gets the integer value of the day of week, for use with {@code Calendar.DAY_OF_WEEK} */
        public int intValue() {
            // The inverse of fromInt: SUN gives 1, which matches Calendar.SUNDAY.
            return ordinal() + 1;
        }

    }
}
