/*
 * Write-only bean for one segment in a reprice request. Callers fill it through the setters.
 * JsonAutoDetect with field visibility ANY makes Jackson read the private fields directly, so the
 * JSON keys are the field names and no getters are needed.
 */
package com.google.android.apps.onthefly.boombox.input;

import com.google.android.apps.onthefly.common.Cabin;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

/**
 * One segment of a slice to reprice: the flight, its departure and its cabin. SegmentSpecs are
 * bound into the JSON.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, value = JsonMethod.FIELD)
public class SegmentSpec {
  private Cabin cabin;
  private String carrierCode;
  private DateTime departTime;
  private String origin;
  private String destination;
  /**
   * This is a primitive int, so a segment whose number was never set is written as 0.
   */
  private int flightNumber;

  public void setCabin(Cabin cabin) {
    this.cabin = cabin;
  }

  public void setCarrierCode(String carrierCode) {
    this.carrierCode = carrierCode;
  }

  public void setDepartTime(DateTime departTime) {
    this.departTime = departTime;
  }

  public void setOrigin(String origin) {
    this.origin = origin;
  }

  public void setDestination(String destination) {
    this.destination = destination;
  }

  public void setFlightNumber(int flightNumber) {
    this.flightNumber = flightNumber;
  }
}
