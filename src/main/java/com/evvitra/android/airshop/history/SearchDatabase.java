/*
 * Holds the names shared by the provider and the saved-itinerary screen: the MIME types, the table
 * and column names, and the default column set loaded for the itinerary list.
 */
package com.evvitra.android.airshop.history;

/**
 * Define the schema for the search and itinerary database
 */
public class SearchDatabase {
    /**
     * Returned by the provider's getType, with dir types for whole-table URIs and item types for
     * single-row URIs.
     */
    public static final String SEARCH_TYPE = "vnd.android.cursor.dir/search";
    public static final String SEARCH_ID_TYPE = "vnd.android.cursor.item/search";
    public static final String ITINERARY_TYPE = "vnd.android.cursor.dir/itinerary";
    public static final String ITINERARY_ID_TYPE = "vnd.android.cursor.item/itinerary";

    private static final String DIR = "vnd.android.cursor.dir/";
    private static final String ITEM = "vnd.android.cursor.item/";

    public static class Tables {
        public static final String SEARCH = "search";
        public static final String ITINERARY = "itinerary";

        /**
         * Covers what the list screen reads by column name: _id for the click URI and for deletes,
         * and INPUT_JSON plus RESULT_PROTO for the share text.
         */
        public static final String[] ITINERARY_DEFAULT_PROJECTION = new String[] {
            Itinerary.ID,
            Itinerary.AVAILABLE,
            Itinerary.CURRENT_PRICE,
            Itinerary.LAST_PRICE_CHANGE,
            Itinerary.LAST_UPDATED,
            Itinerary.PREVIOUS_PRICE,
            Itinerary.INPUT_JSON,
            Itinerary.RESULT_PROTO,
        };

        public static final class Search {
            public static final String ID = "_id";
            public static final String INPUT_JSON = "input_json";
            public static final String CREATED = "created";
        }

        public static final class Itinerary {
            /**
             * Holds the row id that the provider matches when an id is appended to an itinerary
             * URI.
             */
            public static final String ID = "_id";
            public static final String INPUT_JSON = "input_json";
            public static final String RESULT_PROTO = "result_proto";
            public static final String CURRENT_PRICE = "price";
            public static final String PREVIOUS_PRICE = "previous_price";
            public static final String AVAILABLE = "available";
            public static final String DEPARTURE = "departure";
            public static final String CREATED = "created";
            public static final String LAST_UPDATED = "last_updated";
            public static final String LAST_PRICE_CHANGE = "last_price_change";
            /**
             * 0 means the row is shown and 1 means it is hidden, and the list screen writes 1 when
             * the user deletes rows.
             */
            public static final String DELETED = "deleted";
        }
    }
}
