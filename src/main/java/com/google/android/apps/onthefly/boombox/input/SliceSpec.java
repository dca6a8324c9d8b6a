/*
 * Holds one slice's search constraints and is filled either through its setters or through the
 * nested Builder. Those constraints are a date with day offsets before and after it, origin and
 * destination lists, a time-of-day range and segment specs. Jackson binds it by field, and
 * NON_DEFAULT inclusion leaves out any field still equal to its value in a freshly constructed
 * instance, so an untouched date, offset or time range drops out of the output. clone gives a copy
 * with new lists and a new time range, sharing only the elements.
 */
package com.google.android.apps.onthefly.boombox.input;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.LocalDate;

/**
 * A specification for a set of slices. SliceSpecs are bound into the JSON.
 * <p>
 * Supports configuration via a mutable class or a builder.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, value = JsonMethod.FIELD)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
public class SliceSpec {

  private TimeRange timeRange;
  private LocalDate date;
  private int daysBefore;
  private int daysAfter;
  /**
   * Starts as a mutable list that getOrigins hands out directly. Any setter or clearOrigins
   * replaces it with an immutable list, after which callers can no longer modify what the getter
   * returns.
   */
  private List<String> origins = Lists.newArrayListWithCapacity(1);
  private List<String> destinations = Lists.newArrayListWithCapacity(1);
  /**
   * An empty segment list is left out of the JSON.
   */
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
  private List<SegmentSpec> segmentSpecs = Lists.newArrayListWithExpectedSize(2);

  public SliceSpec() {
    // DEPART_ANY is the same default that clearTimeRange restores, and NON_DEFAULT inclusion omits
    // it while unchanged.
    this.timeRange = TimeRange.DEPART_ANY;
  }

  public int getDaysBefore() {
    return daysBefore;
  }

  public void setDaysBefore(int daysBefore) {
    this.daysBefore = daysBefore;
  }

  public int getDaysAfter() {
    return daysAfter;
  }

  public void setDaysAfter(int daysAfter) {
    this.daysAfter = daysAfter;
  }

  @Nullable
  public LocalDate getDate() {
    return date;
  }

  public void setDate(@Nullable LocalDate date) {
    this.date = date;
  }

  /**
   * The offsets are reset along with the date, so a later setDate starts from zero offsets rather
   * than inheriting old ones.
   */
  public void clearDate() {
    this.date = null;
    daysBefore = 0;
    daysAfter = 0;
  }

  public List<String> getOrigins() {
    return origins;
  }

  public void setOrigins(String... origins) {
    this.origins = ImmutableList.<String>copyOf(origins);
  }

  public void setOrigins(Iterable<String> origins) {
    this.origins = ImmutableList.copyOf(origins);
  }

  public void clearOrigins() {
    this.origins = Collections.emptyList();
  }

  public List<String> getDestinations() {
    return destinations;
  }

  public void setDestinations(String... destinations) {
    this.destinations = ImmutableList.<String>copyOf(destinations);
  }

  public void setDestinations(Iterable<String> destinations) {
    this.destinations = ImmutableList.copyOf(destinations);
  }

  public void clearDestinations() {
    this.destinations = Collections.emptyList();
  }

  @JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
  public TimeRange getTimeRange() {
    return timeRange;
  }

  public void setTimeRange(TimeRange timeRange) {
    this.timeRange = timeRange;
  }

  public void clearTimeRange() {
    this.timeRange = TimeRange.DEPART_ANY;
  }

  public void addSegmentSpec(SegmentSpec segmentSpec) {
    segmentSpecs.add(segmentSpec);
  }

  /**
   * Returns a snapshot, so adding through the result fails, and later addSegmentSpec calls do not
   * show up in it.
   */
  public List<SegmentSpec> getSegmentSpecs() {
    return ImmutableList.copyOf(segmentSpecs);
  }

  public void clearSegmentSpecs() {
    segmentSpecs.clear();
  }

  @Override
  public SliceSpec clone() {
    // The fresh instance has mutable lists, so addAll works even when this instance holds
    // immutable ones. The copied lists are new, but their elements are shared.
    SliceSpec that = new SliceSpec();
    that.date = this.date;
    that.daysAfter = this.daysAfter;
    that.daysBefore = this.daysBefore;
    that.origins.addAll(origins);
    that.destinations.addAll(destinations);
    that.segmentSpecs.addAll(segmentSpecs);
    // TimeRange can change through its setters, so it is cloned rather than shared. A null range
    // stays null.
    that.timeRange = this.timeRange == null ? null : this.timeRange.clone();
    return that;
  }

  public static class Builder {
    private int daysBefore;
    private int daysAfter;
    private LocalDate date;
    private ImmutableList<String> origins;
    private ImmutableList<String> destinations;
    private TimeRange timeRange;
    private List<SegmentSpec> segmentSpecs = Lists.newArrayList();

    public Builder daysBefore(int before) {
      daysBefore = before;
      return this;
    }

    public Builder daysAfter(int after) {
      daysAfter = after;
      return this;
    }

    public Builder date(LocalDate date) {
      this.date = date;
      return this;
    }

    public Builder origins(String... origins) {
      this.origins = ImmutableList.<String>copyOf(origins);
      return this;
    }

    public Builder destinations(String... destinations) {
      this.destinations = ImmutableList.<String>copyOf(destinations);
      return this;
    }

    public Builder segment(SegmentSpec segmentSpec) {
      segmentSpecs.add(segmentSpec);
      return this;
    }

    public Builder timeRange(TimeRange timeRange) {
      this.timeRange = timeRange;
      return this;
    }

    /**
     * Unset origins, destinations and time range keep the constructor defaults. The date and
     * offsets are copied as given, with null and 0 when never set.
     */
    public SliceSpec build() {
      SliceSpec sliceSpec = new SliceSpec();
      sliceSpec.date = this.date;
      sliceSpec.daysAfter = daysAfter;
      sliceSpec.daysBefore = daysBefore;
      if (destinations != null) {
        sliceSpec.destinations = destinations;
      }
      if (origins != null) {
        sliceSpec.origins = origins;
      }
      // The builder's own list is installed, not a copy.
      sliceSpec.segmentSpecs = segmentSpecs;
      if (timeRange != null) {
        sliceSpec.timeRange = timeRange;
      }
      return sliceSpec;
    }
  }
}
