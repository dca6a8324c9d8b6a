/*
 * Carries the start date of the first weekend and how many weekends to query, bound to JSON as
 * "firstDate" and "numWeeks". No validation is applied, so a null date or a zero or negative count
 * passes through unchanged.
 */
package com.google.android.apps.onthefly.boombox.input;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.LocalDate;

/**
 * Parameters constraining a weekends query: the starting date for the first
 * weekend and the number of weekends.
 */
@JsonAutoDetect(JsonMethod.FIELD)
public class WeekendParams {
  @JsonProperty("firstDate")
  private LocalDate firstWeekendStart;

  @JsonProperty("numWeeks")
  private int numWeekends;

  /**
   * Leaves the date null and the count zero until they are set.
   */
  public WeekendParams() {}

  public WeekendParams(LocalDate firstWeekendStart, int numWeekends) {
    this.firstWeekendStart = firstWeekendStart;
    this.numWeekends = numWeekends;
  }

  public LocalDate getFirstWeekendStart() {
    return firstWeekendStart;
  }

  public void setFirstWeekendStart(LocalDate firstWeekendStart) {
    this.firstWeekendStart = firstWeekendStart;
  }

  public int getNumWeekends() {
    return numWeekends;
  }

  public void setNumWeekends(int numWeekends) {
    this.numWeekends = numWeekends;
  }
}
