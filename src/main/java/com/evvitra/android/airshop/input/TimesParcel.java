/*
 * Parcelable holder for the trip's time-window settings: round-trip flag, display labels and
 * dates, and for each slice a departure-or-arrival flag with earliest and latest times.
 * writeToParcel and CREATOR must handle the same eleven fields in the same order, or every later
 * field is read from the wrong slot. Booleans travel as single bytes and times as "HH:mm" strings,
 * with null written as an empty string and read back as null. normalize fills missing bounds with
 * the DEPART_ANY range before the values are shown.
 */
package com.evvitra.android.airshop.input;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.apps.onthefly.boombox.input.TimeRange;
import com.google.common.base.Strings;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimesParcel implements Parcelable {

    /**
     * Minute precision only: a time of 09:30:45 is written as "09:30" and reads back as 09:30.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("HH:mm");

    public static Parcelable.Creator<TimesParcel> CREATOR = new Parcelable.Creator<TimesParcel>() {
        @Override
        public TimesParcel createFromParcel(Parcel source) {
            TimesParcel settings = new TimesParcel();
            // Any byte other than 1 reads as false.
            settings.roundTrip = source.readByte() == 1;
            settings.outboundLabel = source.readString();
            settings.outboundDates = source.readString();
            settings.outboundIsDepartureTime = source.readByte() == 1;
            settings.outboundSliceEarliest = timeFromString(source.readString());
            settings.outboundSliceLatest = timeFromString(source.readString());
            settings.returnLabel = source.readString();
            settings.returnDates = source.readString();
            settings.returnIsDepartureTime = source.readByte() == 1;
            settings.returnSliceEarliest = timeFromString(source.readString());
            settings.returnSliceLatest = timeFromString(source.readString());
            return settings;
        }

        @Override
        public TimesParcel[] newArray(int size) {
            return new TimesParcel[size];
        }
    };

    public static String timeToString(LocalTime date) {
        // Null becomes an empty string so the parcel always holds a string for each time slot.
        return date == null ? "" : TIME_FORMAT.print(date);
    }

    public static LocalTime timeFromString(String date) {
        // Empty or null text gives null; otherwise "14:05" parses to 14:05, and text not matching
        // HH:mm makes Joda throw IllegalArgumentException.
        return Strings.isNullOrEmpty(date) ? null : TIME_FORMAT.parseDateTime(date).toLocalTime();
    }

    public boolean roundTrip;

    public String outboundLabel;
    public String outboundDates;
    public boolean outboundIsDepartureTime;
    public LocalTime outboundSliceEarliest;
    public LocalTime outboundSliceLatest;

    public String returnLabel;
    public String returnDates;
    public boolean returnIsDepartureTime;
    public LocalTime returnSliceEarliest;
    public LocalTime returnSliceLatest;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (roundTrip ? 1 : 0));
        dest.writeString(outboundLabel);
        dest.writeString(outboundDates);
        dest.writeByte((byte) (outboundIsDepartureTime ? 1 : 0));
        dest.writeString(timeToString(outboundSliceEarliest));
        dest.writeString(timeToString(outboundSliceLatest));
        dest.writeString(returnLabel);
        dest.writeString(returnDates);
        dest.writeByte((byte) (returnIsDepartureTime ? 1 : 0));
        dest.writeString(timeToString(returnSliceEarliest));
        dest.writeString(timeToString(returnSliceLatest));
    }

    /**
     * Only null bounds are replaced; non-null bounds are kept as they are, even if earliest is
     * after latest. Return bounds are filled only for round trips, so a one-way trip may keep null
     * return times.
     */
    public void normalize() {
        if (outboundSliceEarliest == null) {
            outboundSliceEarliest = TimeRange.DEPART_ANY.getStart();
        }
        if (outboundSliceLatest == null) {
            outboundSliceLatest = TimeRange.DEPART_ANY.getEnd();
        }
        if (roundTrip) {
            if (returnSliceEarliest == null) {
                returnSliceEarliest = TimeRange.DEPART_ANY.getStart();
            }
            if (returnSliceLatest == null) {
                returnSliceLatest = TimeRange.DEPART_ANY.getEnd();
            }
        }
    }
}
