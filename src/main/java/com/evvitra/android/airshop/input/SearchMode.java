/*
 * Names the five search kinds and derives one from a Parameters object by slice count and whether
 * calendar parameters are set, falling back to MULTI_CITY.
 */
package com.evvitra.android.airshop.input;

import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.SliceSpec;

import java.util.List;

/**
 * The type of search selected by the tabs
 */
public enum SearchMode {
    ONE_WAY, ONE_WAY_CALENDAR,
    ROUND_TRIP, ROUND_TRIP_CALENDAR,
    MULTI_CITY;

    /**
     * Analyze a set of parameters to determine which type of search it represents.
     */
    public static SearchMode fromParameters(Parameters params) {
        boolean isCalendar = false;
        if (params.getCalendarParams() != null) {
            isCalendar = true;
        }
        List<SliceSpec> slices = params.getSlices();
        SearchMode searchMode = null;
        if (slices.size() == 1) {
            searchMode = isCalendar ? ONE_WAY_CALENDAR : ONE_WAY;
        } else if (slices.size() == 2) {
            SliceSpec a = slices.get(0);
            SliceSpec b = slices.get(1);
            // Two slices are a round trip only when each one's destinations equal the other's
            // origins, so A to B then B to A qualifies, while A to B then B to C ends up
            // MULTI_CITY.
            if (a.getDestinations().equals(b.getOrigins()) && b.getDestinations().equals(a.getOrigins())) {
                searchMode = isCalendar ? ROUND_TRIP_CALENDAR : ROUND_TRIP;
            }
        }
        // Zero or three-plus slices land here too, whatever the calendar parameters.
        if (searchMode == null) {
            searchMode = MULTI_CITY;
        }
        return searchMode;
    }
}
