package com.evvitra.android.airshop.view;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeFieldType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Date time formatters.
 */
public class DateFormatters {

    public static final DateTimeFormatter SHORT_DATE = DateTimeFormat.forPattern("MMM d");
    public static final DateTimeFormatter LOCAL_TIME = DateTimeFormat.forPattern("h:mm");

    /** Returns "a" or "p" as a single character to indicate AM or PM. */
    public static String amPm(DateTime dt) {
        // Joda's half-day field is 0 before noon and 1 from noon on, so any value other than AM
        // gives "p".
        int halfDay = dt.get(DateTimeFieldType.halfdayOfDay());
        return (halfDay == DateTimeConstants.AM) ? "a" : "p";
    }
}
