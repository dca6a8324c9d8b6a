/*
 * Names the summarizers as enum constants; calendarDaysOneWay and calendarDaysRoundTrip match the
 * property names the calendar handlers return.
 */
package com.google.android.apps.onthefly.boombox;

public enum Summarizer {

    carrierStopsSchedMatrix,
    schedCarriers,
    resultSummary,
    carrierStopsMatrix,
    originsDestinationsMatrix,
    outboundReturnMatrix,
    carrierDateMatrix,
    solutionList,
    calendarDaysOneWay,
    calendarDaysRoundTrip,
    dayGroups,
    solutionDetails

}
