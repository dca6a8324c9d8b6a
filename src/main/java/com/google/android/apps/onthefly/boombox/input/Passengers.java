/*
 * Counts passengers per PassengerType in an enum multiset. It exposes the counts to Jackson only
 * through the annotated per-type getters and setters, so the JSON carries six counts such as
 * adults and infantsInLap. Equality and hashing follow the multiset's counts. The copying
 * constructor and clone each build a separate multiset.
 */
package com.google.android.apps.onthefly.boombox.input;

import com.google.common.collect.EnumMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multiset;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The number of passengers of each type.
 */
@JsonAutoDetect(JsonMethod.NONE)
public class Passengers implements Cloneable {
  private final EnumMultiset<PassengerType> passengers;

  @Override
  public boolean equals(Object other) {
    return other instanceof Passengers && passengers.equals(((Passengers) other).passengers);
  }

  @Override
  public int hashCode() {
    return passengers.hashCode();
  }

  public static Passengers defaultValue() {
    // One adult and nothing else, which is the party Parameters starts with.
    return new Passengers(EnumMultiset.create(ImmutableList.of(PassengerType.ADULT)));
  }

  public Passengers() {
    this.passengers = EnumMultiset.<PassengerType>create(PassengerType.class);
  }

  public Passengers(EnumMultiset<PassengerType> passengers) {
    // Copies the counts into a fresh multiset, so later changes to the argument don't affect this
    // object.
    this.passengers = EnumMultiset.create(PassengerType.class);
    this.passengers.addAll(passengers);
  }

  /**
   * A live view in which only types with a nonzero count appear.
   */
  public Set<Multiset.Entry<PassengerType>> getEntries() {
    return passengers.entrySet();
  }

  public int getNumSeats() {
    // Lap infants take no seat. For example, 2 adults and 1 lap infant make a total of 3 but only
    // 2 seats.
    return passengers.size() - passengers.count(PassengerType.INFANT_IN_LAP);
  }

  public int getCount(PassengerType key) {
    return passengers.count(key);
  }

  public void setCount(PassengerType key, int count) {
    // EnumMultiset rejects a negative count with IllegalArgumentException, and a count of zero
    // removes the type.
    passengers.setCount(key, count);
  }

  public void add(PassengerType key) {
    passengers.add(key);
  }

  public void remove(PassengerType key) {
    // Removes one occurrence of the type; a type whose count is zero is left as it is.
    passengers.remove(key);
  }

  public void clear() {
    passengers.clear();
  }

  public int getTotal() {
    return passengers.size();
  }

  @JsonProperty("adults")
  public int getAdults() {
    return getCount(PassengerType.ADULT);
  }

  @JsonProperty("adults")
  public void setAdults(int adults) {
    setCount(PassengerType.ADULT, adults);
  }

  @JsonProperty("children")
  public int getChildren() {
    return getCount(PassengerType.CHILD);
  }

  @JsonProperty("children")
  public void setChildren(int children) {
    setCount(PassengerType.CHILD, children);
  }

  @JsonProperty("infantsInLap")
  public int getInfantsInLap() {
    return getCount(PassengerType.INFANT_IN_LAP);
  }

  @JsonProperty("infantsInLap")
  public void setInfantsInLap(int infantsInLap) {
    setCount(PassengerType.INFANT_IN_LAP, infantsInLap);
  }

  @JsonProperty("infantsInSeat")
  public int getInfantsInSeat() {
    return getCount(PassengerType.INFANT_IN_SEAT);
  }

  @JsonProperty("infantsInSeat")
  public void setInfantsInSeat(int infantsInSeat) {
    setCount(PassengerType.INFANT_IN_SEAT, infantsInSeat);
  }

  @JsonProperty("seniors")
  public int getSeniors() {
    return getCount(PassengerType.SENIOR);
  }

  @JsonProperty("seniors")
  public void setSeniors(int seniors) {
    setCount(PassengerType.SENIOR, seniors);
  }

  @JsonProperty("youths")
  public int getYouths() {
    return getCount(PassengerType.YOUTH);
  }

  @JsonProperty("youths")
  public void setYouths(int youths) {
    setCount(PassengerType.YOUTH, youths);
  }

  @Override
  public String toString() {
    return String.format("{passengers=%s}", passengers);
  }

  @Override
  public Passengers clone() {
    // Goes through the copying constructor, so the clone and this object never share counts.
    return new Passengers(passengers);
  }
}
