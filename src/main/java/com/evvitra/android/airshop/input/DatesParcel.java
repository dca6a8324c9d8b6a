/*
 * Holds trip date choices, six flags plus five optional dates, and flattens them into an Android
 * Parcel and back. Flags travel as one byte each and dates as yyyy-MM-dd strings, and
 * writeToParcel and CREATOR handle the fields in exactly the same order.
 */
package com.evvitra.android.airshop.input;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Strings;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Date selection state, parcelable for serialization.
 */
public class DatesParcel implements Parcelable {

  private static final DateTimeFormatter DATE_FORMAT =
    DateTimeFormat.forPattern("yyyy-MM-dd");

  public boolean roundTrip;
  public boolean flexibleDates;
  public boolean departDayBefore;
  public boolean departDayAfter;
  public boolean returnDayBefore;
  public boolean returnDayAfter;
  public LocalDate departDate;
  public LocalDate returnDate;
  public LocalDate calendarWindowStart;
  public LocalDate calendarWindowEnd;
  public LocalDate earliestSelectableDate;

  /**
   * Null becomes an empty string so writeString always writes a value that dateFromString turns
   * back into null.
   */
  public static String dateToString(LocalDate date) {
    return (date == null) ? "" : DATE_FORMAT.print(date);
  }

  /**
   * Parses to a date-time in the default zone and keeps only the date part; a non-empty string not
   * matching the pattern throws.
   */
  public static LocalDate dateFromString(String date) {
    return Strings.isNullOrEmpty(date) ? null
                                       : DATE_FORMAT.parseDateTime(date).toLocalDate();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // The field order here must match createFromParcel exactly, since a parcel carries no field
    // names.
    dest.writeByte((byte) (roundTrip ? 1 : 0));
    dest.writeByte((byte) (flexibleDates ? 1 : 0));
    dest.writeByte((byte) (departDayBefore ? 1 : 0));
    dest.writeByte((byte) (departDayAfter ? 1 : 0));
    dest.writeByte((byte) (returnDayBefore ? 1 : 0));
    dest.writeByte((byte) (returnDayAfter ? 1 : 0));

    dest.writeString(dateToString(departDate));
    dest.writeString(dateToString(returnDate));
    dest.writeString(dateToString(calendarWindowStart));
    dest.writeString(dateToString(calendarWindowEnd));
    dest.writeString(dateToString(earliestSelectableDate));
  }

  /**
   * Android looks up this static field by name to rebuild instances from a parcel.
   */
  public static Parcelable.Creator<DatesParcel> CREATOR =
    new Parcelable.Creator<DatesParcel>() {

    public DatesParcel createFromParcel(Parcel in) {
      DatesParcel m = new DatesParcel();
      // Any byte other than 1 reads as false.
      m.roundTrip = (in.readByte() == 1);
      m.flexibleDates = (in.readByte() == 1);
      m.departDayBefore = (in.readByte() == 1);
      m.departDayAfter = (in.readByte() == 1);
      m.returnDayBefore = (in.readByte() == 1);
      m.returnDayAfter = (in.readByte() == 1);

      m.departDate = dateFromString(in.readString());
      m.returnDate = dateFromString(in.readString());
      m.calendarWindowStart = dateFromString(in.readString());
      m.calendarWindowEnd = dateFromString(in.readString());
      m.earliestSelectableDate = dateFromString(in.readString());
      return m;
    }

    public DatesParcel[] newArray(int size) {
      return new DatesParcel[size];
    }
  };
}
