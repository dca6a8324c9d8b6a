/*
 * Holds string constants naming actions and intent extras. The private constructor blocks
 * instantiation, so the constants are only used statically.
 */
package com.evvitra.android.airshop.service;

public class ServiceConstants {
    
    public static final String START_NEW_SESSION = "reset";
    
    /**
     * The JSON text from an itinerary.
     */
    public static final String EXTRA_JSON_TEXT = "json_text";
    
    /**
     * True if this search should be saved.
     */
    public static final String EXTRA_SAVE_SEARCH = "save_search";

    public static final String EXTRA_SOLUTION_ID = "solution_id";    
    public static final String EXTRA_RESULT_PROTO = "result_proto";

    public static final String ACTION_STANDARD_SEARCH = "standardSearch";
    public static final String ACTION_CALENDAR_SEARCH = "calendarSearch";
    public static final String ACTION_FARE_DETAILS = "fareDetails";
    public static final String ACTION_REPRICE_ITINERARY = "repriceItinerary";
    public static final String ACTION_CLEAR_ERROR = "clearError";
    public static final String ACTION_WEEKEND_SEARCH = "weekendSearch";
    
    private ServiceConstants() {}
}
