package com.evvitra.android.airshop.input;

import android.content.Context;

import com.evvitra.android.airshop.R;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Utility for handling overall combination of length, before, and after settings
 * for "length of stay" or duration of travel.
 */
public class LengthOfStayUtil {

    /** Number of days counted per month; below this, +/- days may be adjusted. */
    private static final int APPROX_DAYS_PER_MONTH = 30;

    /** Number of months to allow in stay. */
    private static final int MAX_MONTHS = 6;

    /** List of duration choices.    Includes days up to a limit, and then months. */
    public static final Period[] DURATION_CHOICES = new Period[APPROX_DAYS_PER_MONTH + MAX_MONTHS];
    static {
        // Entries 0..29 are Period.days(i), so for these positions the index equals the day count.
        for(int i = 0; i < APPROX_DAYS_PER_MONTH; i++) {
            DURATION_CHOICES[i] = Period.days(i);
        }

        // Entries 30..35 are 1..6 months, giving 36 entries in all.
        for(int i = 0; i < MAX_MONTHS; i++) {
            // Months follow the day entries
            DURATION_CHOICES[i + APPROX_DAYS_PER_MONTH] = Period.months(i + 1);
        }
    }

    /** Formatter for nights/days/months */
    private PeriodFormatter periodFormatter;

    /**
     * Create instance.
     *
     * @param ctx context for string resources
     */
    public LengthOfStayUtil(Context ctx) {
        // Prints the stay string and a space, then months and/or nights with singular or plural
        // suffixes. Zero months never print. Days print zero only when nothing else did, so
        // Period.days(0) still shows a count.
        periodFormatter = new PeriodFormatterBuilder()
            .appendLiteral(ctx.getString(R.string.stay))
            .appendLiteral(" ")
            // Only print zero when all fields are zero (i.e. 0 months, 0 days)
            .printZeroNever()
            .appendMonths()
            .appendSuffix(" " + ctx.getString(R.string.month), " " + ctx.getString(R.string.month_plural))
            .printZeroRarelyLast()
            .appendDays()
            .appendSuffix(" " + ctx.getString(R.string.night), " " + ctx.getString(R.string.night_plural))
            .toFormatter();

    }

    /**
     * Get the duration array position from length in days.
     *
     * @param days days to convert to position on list
     * @return position for days
     */
    public static int daysToPosition(int days) {
        // Expects non-negative days, since the result indexes DURATION_CHOICES directly.
        if (days < APPROX_DAYS_PER_MONTH) {
            return days;
        } else {
            // Counts whole months past 29: 30 gives 30, 60 gives 31, and 45 rounds down to 30.
            // Anything from 180 up clamps to 35, the six-month entry.
            return Math.min(DURATION_CHOICES.length - 1, APPROX_DAYS_PER_MONTH - 1 + days / APPROX_DAYS_PER_MONTH);
        }
    }

    /**
     * Return day length equivalent to selected position.
     * <p>
     * Month position is an approximate.
     *
     * @param days duration choice position to convert
     * @return days for position
     */
    public static int positionToDays(int days) {
        // 30 days per month entry: position 30 gives 30 and 35 gives 180. This round-trips with
        // daysToPosition.
        return (days < APPROX_DAYS_PER_MONTH ? days : APPROX_DAYS_PER_MONTH * (days - (APPROX_DAYS_PER_MONTH - 1)));
    }

    /**
     * Format given duration with formatting scheme appropriate for airshop.
     *
     * @param duration duration to summarize
     * @return summary of duration
     */
    public String format(Period duration) {
        return periodFormatter.print(duration);
    }

    /**
     * Get duration description from length (i.e. 6 nights) or +/- length
     * (i.e. 5-7 nights).
     *<p>
     * This assumes that length is a specific duration choice;
     * if a specific duration choice won't represent length you want to print it'll
     * print incorrectly.
     *
     * @param daysLength length of duration choice
     * @param daysBefore whether before is set
     * @param daysAfter whether after is set
     * @return printed duration
     */
    public CharSequence getDurationDescription(int daysLength, boolean daysBefore, boolean daysAfter) {
        CharSequence durationDescription;
        // Month lengths, and lengths with neither flag set, print the single list entry.
        if (daysLength >= APPROX_DAYS_PER_MONTH || (!daysBefore && !daysAfter)) {
            // Use one length, formatted as a period
            int position = LengthOfStayUtil.daysToPosition(daysLength);
            durationDescription = periodFormatter.print(LengthOfStayUtil.DURATION_CHOICES[position]);
        } else {
            // Days; show -1 +1
            // Only below APPROX_DAYS_PER_MONTH, where position == days
            int beforePosition = daysBefore ? daysLength - 1 : daysLength;
            int afterPosition = daysAfter ? daysLength + 1 : daysLength;
            // For example, 6 days with both flags gives "5-7 nights", and with only the after flag
            // "6-7 nights".
            durationDescription = "" + beforePosition + "-" + afterPosition + " nights";
        }
        return durationDescription;
    }
}
