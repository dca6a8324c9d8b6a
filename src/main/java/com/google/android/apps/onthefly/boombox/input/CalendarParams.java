/*
 * Holds a calendar-search window: the first departure date, the window length in days, and an
 * optional minimum and maximum stay. Jackson maps these fields to JSON by field detection. The
 * stay bounds are validated in setStayLengthRange, which setStayLength also goes through.
 */
package com.google.android.apps.onthefly.boombox.input;

import com.google.common.base.Preconditions;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;
import org.joda.time.LocalDate;

@JsonAutoDetect(value = JsonMethod.FIELD)
public class CalendarParams {
  @JsonProperty("firstDate")
  private LocalDate earliestDeparture;

  @JsonProperty("departWindow")
  private int departureRangeDays;

  /**
   * NON_DEFAULT drops this from the JSON while it equals its no-argument-constructor value of 0,
   * and the same applies to maxDays.
   */
  @JsonProperty("minDays")
  @JsonSerialize(include = Inclusion.NON_DEFAULT)
  private int minimumStayDays;

  @JsonProperty("maxDays")
  @JsonSerialize(include = Inclusion.NON_DEFAULT)
  private int maximumStayDays;

  public CalendarParams() {
  }

  /**
   * Leaves both stay bounds at 0, so the serialized form carries only firstDate and departWindow.
   */
  public CalendarParams(LocalDate departWindowStart, int windowLengthDays) {
    this.earliestDeparture = departWindowStart;
    this.departureRangeDays = windowLengthDays;
  }

  public CalendarParams(
      LocalDate departWindowStart, int windowLengthDays, int minStayDays, int maxStayDays) {
    this.earliestDeparture = departWindowStart;
    this.departureRangeDays = windowLengthDays;
    this.minimumStayDays = minStayDays;
    this.maximumStayDays = maxStayDays;
  }

  public LocalDate getEarliestDeparture() {
    return earliestDeparture;
  }

  public void setEarliestDeparture(LocalDate earliestDeparture) {
    this.earliestDeparture = earliestDeparture;
  }

  public int getDepartureRangeDays() {
    return departureRangeDays;
  }

  public void setDepartureRangeDays(int departureRangeDays) {
    this.departureRangeDays = departureRangeDays;
  }

  public int getMinimumStayDays() {
    return minimumStayDays;
  }

  public int getMaximumStayDays() {
    return maximumStayDays;
  }

  /**
   * Fixes the stay to exactly numDays, e.g. 7 gives a minimum of 7 and a maximum of 7, under the
   * same checks.
   */
  public void setStayLength(int numDays) {
    setStayLengthRange(numDays, numDays);
  }

  /**
   * Throws IllegalArgumentException before writing either field, so a failed call leaves both
   * bounds unchanged; e.g. (3, 2) throws while (0, 0) is accepted.
   */
  public void setStayLengthRange(int minimumDays, int maximumDays) {
    Preconditions.checkArgument(minimumDays >= 0, "minimumDays must be 0 or greater");
    Preconditions.checkArgument(maximumDays >= 0, "maximumDays must be 0 or greater");
    Preconditions.checkArgument(minimumDays <= maximumDays,
        "maximumDays must be greater or equal to minimumDays");

    minimumStayDays = minimumDays;
    maximumStayDays = maximumDays;
  }
}
