/*
 * Builds short display strings for a flight search solution: the visited cities or city codes, a
 * route line of airport codes joined by arrows, and a text for a date range. The city methods
 * gather the solution's airport codes in order and hand them, with the injected places lookup, to
 * a display helper. The route line takes its slice count and open-jaw state from the search
 * parameters, and the origins and destinations from the result's slices. The date text picks its
 * layout from the number of days between the two dates.
 */
package com.evvitra.android.airshop.history;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.evvitra.android.airshop.Places;
import com.evvitra.android.airshop.util.AirportDisplayUtils;
import com.evvitra.android.airshop.util.DateTimeFormats;

import java.util.List;

import javax.inject.Inject;

import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Summarizes a solution of a {@code Result} in text
 */
public class SolutionSummarizer {

    private static final char ZWSP = '\u200B';

    private static final char ARROW_OW = '\u2192';

    private static final char ARROW_RT = '\u21C4';

    private static final String MIDPOINT = " \u00B7 ";

    /**
     * Indexed by slice count in airportsList: 0 gives the zero-width space, so nothing visible
     * shows; 1 gives the one-way arrow and 2 the round-trip arrow.
     */
    private static final char[] ARROWS = { ZWSP, ARROW_OW, ARROW_RT };

    /**
     * Lookup passed to the display helpers, which turn airport codes into city names or city
     * codes.
     */
    private Places places;

    @Inject
    public SolutionSummarizer(Places places) {
        this.places = places;
    }

    /** Returns the short city names of the solution's airports, in order. */
    public String shortCityNameList(Result result, ResultPb.Solution solution) {
        Iterable<String> airports = AirportDisplayUtils
                .uniqueAirportCodesInOrder(result, solution);
        return AirportDisplayUtils.shortCityNameList(places, airports);
    }

    /** Returns the city codes of the solution's airports, in order. */
    public String cityCodeList(Result result, ResultPb.Solution solution) {
        Iterable<String> airports = AirportDisplayUtils
                .uniqueAirportCodesInOrder(result, solution);
        return AirportDisplayUtils.cityCodeList(places, airports);
    }

    /**
     * Returns an airports string of the form "FRA \u2192 BKK \u2192 SIN"
     * or "LAX \u2192 HKG \u00B7 CAN \u2192 LAX".
     */
    public String airportsList(Parameters parameters, Result result,
                               ResultPb.Solution solution) {
        StringBuilder out = new StringBuilder();
        // For simple RT and OW solutions, use an arrow to join the
        // origin and destination.
        int sliceCount = parameters.numSlices();
        // Only the first slice is read here, so a round trip shows as its outbound leg: two
        // slices, LAX to HKG and back, give "LAX ⇄ HKG".
        if (sliceCount <= 2 && !parameters.isOpenJaw()) {
            ResultPb.Slice firstSlice =
                ResultProtoUtils.slices(result, solution).iterator().next();
            out.append(firstSlice.getOrigin());
            // sliceCount is at most 2 in this branch, so it is a valid index into ARROWS.
            out.append(" ").append(ARROWS[sliceCount]).append(" ");
            out.append(firstSlice.getDestination());
        } else {
            // Multicity, more than 2 slices or open-jaw: list every slice
            String previousDestination = null;
            for (ResultPb.Slice slice :
                     ResultProtoUtils.slices(result, solution)) {
                String origin = slice.getOrigin();
                // A slice that departs from the last destination continues the chain without
                // repeating that airport. A new origin starts a new segment after a midpoint, so
                // LAX-HKG then CAN-LAX gives "LAX → HKG · CAN → LAX".
                if (previousDestination == null ||
                    !origin.equals(previousDestination)) {
                    // We have an open-jaw or the first slice; output the sliceOrigin
                    if (previousDestination != null) {
                        out.append(MIDPOINT);
                    }
                    out.append(origin);
                }
                out.append(" ").append(ARROW_OW).append(" ");
                out.append(slice.getDestination());
                // Kept so the next slice can tell whether it departs from where this one arrived.
                previousDestination = slice.getDestination();
            }
        }
        return out.toString();
    }

    /**
     * Returns a text describing the dates from start to end.
     */
    public String datesText(LocalDate start, LocalDate end) {
        // The whole number of days from start to end chooses the layout: 0 prints one date, and 1
        // prints "start or end".
        switch (new Period(start, end, PeriodType.days()).getDays()) {
            case 0:
                return DateTimeFormats.DAY_OF_WEEK_SHORT_DATE.print(start);
            case 1:
                return DateTimeFormats.DAY_OF_WEEK_SHORT_DATE.print(start)
                    + " or "
                    + DateTimeFormats.DAY_OF_WEEK_SHORT_DATE.print(end);
            case 2:
                // A two-day span lists three weekday names, such as "Mon, Tue or Wed", and then
                // the date range.
                List<String> daysOfWeek = Lists.newArrayList();
                LocalDate date = start;
                // The two iterations add start and start+1. Afterwards date equals start+2, which
                // is end, and it is printed after "or".
                for (int i = 0; i < 2; i++) {
                    daysOfWeek.add(DateTimeFormats.DAY_OF_WEEK.print(date));
                    date = date.plusDays(1);
                }
                String outlookDates = Joiner.on(", ").join(daysOfWeek)
                    + " or " + DateTimeFormats.DAY_OF_WEEK.print(date);
                // A range that crosses a month prints month and day at both ends; within one month
                // the month name appears once, before the two day numbers.
                if (start.getMonthOfYear() != end.getMonthOfYear()) {
                    return outlookDates + ", "
                        + DateTimeFormats.MONTH_AND_DAY.print(start)
                        + "-" + DateTimeFormats.MONTH_AND_DAY.print(end);
                } else {
                    return outlookDates + ", "
                        + DateTimeFormats.MONTH_NAME.print(start) + " "
                        + DateTimeFormats.DAY_OF_MONTH.print(start)
                        + "-" + DateTimeFormats.DAY_OF_MONTH.print(end);
                }
            default:
                // Any other day count prints a plain range that repeats only what differs: full
                // dates across years, month and day across months, or the month name once within a
                // month.
                if (start.getYear() != end.getYear()) {
                    return DateTimeFormats.MONTH_DAY_YEAR.print(start)
                        + "-"
                        + DateTimeFormats.MONTH_DAY_YEAR.print(end);
                } else if (start.getMonthOfYear() != end.getMonthOfYear()) {
                    return DateTimeFormats.MONTH_AND_DAY.print(start)
                        + "-"
                        + DateTimeFormats.MONTH_AND_DAY.print(end);
                } else {
                    return DateTimeFormats.MONTH_NAME.print(start) + " "
                        + DateTimeFormats.DAY_OF_MONTH.print(start)
                        + "-"
                        + DateTimeFormats.DAY_OF_MONTH.print(end);
                }
        }
    }
}
