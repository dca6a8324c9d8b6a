/*
 * Lists the seat cabins in rank order, each with a numeric rank, a wire string used by toString
 * and JSON, and a display name. The two-argument constructor reuses the constant's name as the
 * wire string, while PREMIUM_COACH supplies a hyphenated one that fromString maps back by turning
 * hyphens into underscores.
 */
package com.google.android.apps.onthefly.common;

import java.util.Arrays;
import java.util.Collections;

import org.codehaus.jackson.annotate.JsonValue;

public enum Cabin {
  
  COACH(1, "Economy"),
  PREMIUM_COACH(2, "PREMIUM-COACH", "Premium Economy"),
  BUSINESS(3, "Business Class"),
  FIRST(4, "First Class");
  
  /**
   * Collections.min and max compare enums by declaration order, which gives COACH and FIRST.
   */
  public static final Cabin MIN_VALUE = Collections.min(Arrays.asList(values()));
  public static final Cabin MAX_VALUE = Collections.max(Arrays.asList(values()));
  
  public static Cabin fromString(String value) {
    return Cabin.valueOf(value.replace('-', '_'));
  }
  
  private String value;
  private String displayName;
  private int intValue;
  
  private Cabin(int intValue, String description) {
    this.intValue = intValue;
    this.value = this.name();
    this.displayName = description;
  }
  
  private Cabin(int intValue, String value, String description) {
    this.intValue = intValue;
    this.value = value;
    this.displayName = description;
  }
  
  public String displayName() {
    return displayName;
  }
  
  public int intValue() {
    return intValue;
  }
  
  /**
  * @return string value of this cabin, also used for JSON serialization
  */
  @JsonValue
  @Override
  public String toString() {
    return value;
  }
}
