/*
 * Models a time-of-day window with an earliest and a latest LocalTime, plus a flag saying whether
 * it bounds arrival or departure. The two constants cover the whole day, from midnight to 23:59.
 * toString uses those constants and bounds to choose between "anytime", "before", "after" and
 * "between" wording. equals and hashCode compare the two times and the flag, so a clone equals its
 * source.
 */
package com.google.android.apps.onthefly.boombox.input;

import com.google.common.base.Preconditions;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeFieldType;
import org.joda.time.LocalTime;
import org.joda.time.Minutes;

/**
 * Represents a time-of-day range for a departure or an arrival.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, value = JsonMethod.FIELD)
public class TimeRange {
  /**
   * 23:59 is the latest bound for whole-day ranges, and toString treats it as an open end.
   */
  private static final LocalTime JUST_BEFORE_MIDNIGHT =
      LocalTime.MIDNIGHT.minus(Minutes.ONE);
  public static final TimeRange ARRIVE_ANY =
      new TimeRange(LocalTime.MIDNIGHT, JUST_BEFORE_MIDNIGHT, true);
  public static final TimeRange DEPART_ANY =
      new TimeRange(LocalTime.MIDNIGHT, JUST_BEFORE_MIDNIGHT);

  private static String amPm(LocalTime dt) {
    // halfdayOfDay is 0 for AM and 1 for PM.
    int ap = dt.get(DateTimeFieldType.halfdayOfDay());
    return ap == DateTimeConstants.AM ? "a" : "p";
  }

  @JsonProperty("earliest")
  private LocalTime start;

  @JsonProperty("latest")
  private LocalTime end;

  @JsonProperty("isArrival")
  private boolean arrivalTime;

  /**
   * Leaves start and end null. hashCode, equals and toString dereference them, so both must be set
   * before use.
   */
  protected TimeRange() {}

  public TimeRange(LocalTime start, LocalTime end) {
    this.start = Preconditions.checkNotNull(start);
    this.end = Preconditions.checkNotNull(end);
  }

  public TimeRange(LocalTime start, LocalTime end, boolean arrival) {
    this.start = Preconditions.checkNotNull(start);
    this.end = Preconditions.checkNotNull(end);
    this.arrivalTime = arrival;
  }

  public LocalTime getStart() {
    return start;
  }

  /**
   * Unlike the constructors, this setter does not reject null.
   */
  public void setStart(LocalTime start) {
    this.start = start;
  }

  public LocalTime getEnd() {
    return end;
  }

  public void setEnd(LocalTime end) {
    this.end = end;
  }

  public boolean isArrivalTime() {
    return arrivalTime;
  }

  public void setArrivalTime(boolean arrivalTime) {
    this.arrivalTime = arrivalTime;
  }

  @Override
  public TimeRange clone() {
    return new TimeRange(start, end, arrivalTime);
  }

  @Override
  public String toString() {
    if (this.equals(ARRIVE_ANY)) {
      return "Arrive anytime";
    } else if (this.equals(DEPART_ANY)) {
      return "Depart anytime";
    } else {
      String prefix = arrivalTime ? "Arrive" : "Depart";
      // clockhourOfHalfday runs from 1 to 12, so midnight and noon both print as 12. Minutes are
      // dropped, so 9:30 becomes "9a".
      String startStr =
          start.get(DateTimeFieldType.clockhourOfHalfday()) +
              amPm(start);
      String endStr =
          end.get(DateTimeFieldType.clockhourOfHalfday()) +
              amPm(end);
      // For a departure, midnight to 17:00 gives "Depart before 5p", 6:00 to 23:59 gives "Depart
      // after 6a", and 9:00 to 17:00 gives "Depart between 9a and 5p".
      if (start.isEqual(LocalTime.MIDNIGHT)) {
        return prefix + " before " + endStr;
      } else if (end.isEqual(JUST_BEFORE_MIDNIGHT)) {
        return prefix + " after " + startStr;
      }
      return prefix + " between " + startStr + " and " + endStr;
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    result = prime * result + (arrivalTime ? 1231 : 1237);
    result = prime * result + end.hashCode();
    result = prime * result + start.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof TimeRange)) {
      return false;
    }
    TimeRange other = (TimeRange) obj;
    if (arrivalTime != other.arrivalTime) {
      return false;
    }
    // isEqual compares only the time of day, through the LocalTime comparison.
    if (!start.isEqual(other.start)) {
      return false;
    }
    if (!end.isEqual(other.end)) {
      return false;
    }
    return true;
  }
}
