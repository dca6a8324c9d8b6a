/*
 * Holds the fixed strings and numbers that analytics calls share: custom dimension slots, event
 * categories and actions, a default event value, screen names for fragment views, and one timing
 * category with its variable. It has no behavior of its own, and AnalyticsHelper reads the
 * Dimensions slots when it fills in custom dimensions on the tracker.
 */
package com.evvitra.android.airshop.activity;

public class AnalyticsConstants {

    /**
     * Slot indexes passed to Tracker.setCustomDimension: AnalyticsHelper puts the SDK level in
     * slot 1 and the connection type name in slot 2.
     */
    public static final class Dimensions {

        public static final int API_LEVEL = 1;
        public static final int CONNECTION_TYPE = 2;

    }

    public static final String EVENT_CATEGORY_BOOMBOX = "BoomboxService";
    public static final String EVENT_CATEGORY_SHARE = "Share";
    public static final String EVENT_CATEGORY_CONVERSION = "Conversion";

    public static final String EVENT_ACTION_SHARE_ITINERARY = "Share Itinerary";
    public static final String EVENT_ACTION_SEARCH = "Search";
    public static final String EVENT_ACTION_SEARCH_ERROR = "Error";
    public static final String EVENT_ACTION_CALL_CARRIER = "Call carrier";

    /**
     * A boxed Long holding 1, as opposed to a primitive long.
     */
    public static final Long EVENT_DEFAULT_VALUE = 1L;

    public static final String VIEW_FRAGMENT_ONEWAY = "One Way";
    public static final String VIEW_FRAGMENT_ROUNDTRIP = "Round Trip";
    public static final String VIEW_FRAGMENT_MULTICITY = "Multi City";
    public static final String VIEW_FRAGMENT_DATES_MATRIX = "Dates Matrix";
    public static final String VIEW_FRAGMENT_FLIGHTS_DETAIL = "Flights Detail";
    public static final String VIEW_FRAGMENT_CARRIER_MATRIX = "Carrier Matrix";
    public static final String VIEW_FRAGMENT_AIRPORT_MATRIX = "Airport Matrix";
    public static final String VIEW_FRAGMENT_FARES_DETAIL = "Fares Detail";
    public static final String VIEW_FRAGMENT_MORE_OPTIONS = "More Options";
    public static final String VIEW_FRAGMENT_DISTANCE_DETAIL = "Distance Detail";

    /**
     * This category and variable name form a pair for timing reports.
     */
    public static final String TIMING_CATEGORY_BOOMBOX = "Boombox";
    public static final String TIMING_VARIABLE_SOLUTION_LIST = "summarize: solution list";

}
