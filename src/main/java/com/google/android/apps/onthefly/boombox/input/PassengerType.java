package com.google.android.apps.onthefly.boombox.input;

/**
 *  The type of passengers to be included in the search.
 */
public enum PassengerType {
  /**
   * Declaration order sets the iteration order of the EnumMultiset in Passengers, and so the order
   * seen in getEntries and toString.
   */
  ADULT,
  SENIOR,
  YOUTH,
  CHILD,
  INFANT_IN_SEAT,
  INFANT_IN_LAP
}
