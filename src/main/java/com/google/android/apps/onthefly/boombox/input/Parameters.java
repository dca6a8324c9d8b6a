/*
 * Holds the inputs of one search query, which Jackson serializes under the root name "inputs" from
 * its fields plus the solution getter and setter. Defaults start permissive: coach cabin, one
 * adult, change of airport, multi-carrier and availability checks on, and stops at MAX_STOPS_ANY.
 * Null or empty values are dropped from the output. hasAdvancedOptions reports any departure from
 * those defaults, and clearAdvancedOptions restores them. The slice list drives the trip-shape
 * tests isRoundTrip and isOpenJaw, and clone copies the collections, passengers and slices so the
 * copy can be edited apart.
 */
package com.google.android.apps.onthefly.boombox.input;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.android.apps.onthefly.common.Cabin;
import com.google.android.apps.onthefly.common.CurrencyCode;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonRootName;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

/**
 * The parameters for a service query.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, value = JsonMethod.FIELD)
@JsonRootName("inputs")
@JsonSerialize(include = Inclusion.NON_DEFAULT)
public class Parameters implements Cloneable {
  /**
   * This is the no-limit stop count: hasAdvancedOptions treats any smaller value as a restriction,
   * and clearAdvancedOptions resets to it.
   */
  public static final Integer MAX_STOPS_ANY = 99;

  @JsonSerialize(include = Inclusion.NON_NULL)
  private Cabin cabin = Cabin.COACH;

  @JsonSerialize(include = Inclusion.NON_NULL)
  private Boolean allowChangeOfAirport = true;

  @JsonSerialize(include = Inclusion.NON_NULL)
  private Boolean allowMultiCarrier = true;

  @JsonSerialize(include = Inclusion.NON_NULL)
  private Boolean checkAvailability = true;

  @JsonSerialize(include = Inclusion.NON_NULL)
  private Integer maxStopCount = MAX_STOPS_ANY;

  /**
   * Serialized as stopsBuckets and omitted when empty, as are the two carrier sets below.
   */
  @JsonProperty("stopsBuckets")
  @JsonSerialize(include = Inclusion.NON_EMPTY)
  private Set<Integer> summarizeByStops = new HashSet<>(0);

  @JsonSerialize(include = Inclusion.NON_EMPTY)
  private final Set<String> carriers = new HashSet<>(0);

  @JsonProperty("carrierBuckets")
  @JsonSerialize(include = Inclusion.NON_EMPTY)
  private final Set<String> summarizeByCarrier = new HashSet<>(0);

  @JsonProperty("pax")
  @JsonSerialize(include = Inclusion.NON_NULL)
  private Passengers passengers = Passengers.defaultValue();

  @JsonSerialize(include = Inclusion.NON_EMPTY)
  private final List<SliceSpec> slices = new ArrayList<>(0);

  @JsonSerialize(include = Inclusion.NON_NULL)
  private CalendarParams calendarParams;

  @JsonSerialize(include = Inclusion.NON_NULL)
  private WeekendParams weekendParams;

  @JsonSerialize(include = Inclusion.NON_NULL)
  private CurrencyCode displayCurrency;

  @JsonSerialize(include = Inclusion.NON_NULL)
  private String salesCity;

  /**
   * This field is boxed and stays null until setNumSolutions is called, so calling getNumSolutions
   * before then unboxes null and throws NullPointerException.
   */
  private Integer numSolutions;

  @JsonIgnore
  private String solutionId;

  @JsonIgnore
  private String solutionSetId;

  public Parameters() {
  }

  @JsonSerialize(include = Inclusion.NON_NULL)
  public String getSolution() {
    // Joins the set id, a slash and the solution id, e.g. "abc" and "12" give "abc/12". It returns
    // null unless both ids are set.
    return solutionSetId != null && solutionId != null
        ? solutionSetId + '/' + solutionId
        : null;
  }

  @JsonDeserialize
  public void setSolution(String solution) {
    // Ignores null, empty and strings shorter than three characters, since those can't hold a
    // non-empty part on each side of a slash.
    if (Strings.isNullOrEmpty(solution) || solution.length() < 3) {
      return;
    }

    int split = solution.indexOf('/');
    // The first slash needs text on both sides. "/x" and "x/" are ignored and leave any earlier
    // ids in place, while "a/b/c" splits into "a" and "b/c".
    if (split <= 0 || split >= solution.length() - 1) {
      return;
    }

    solutionSetId = solution.substring(0, split);
    solutionId = solution.substring(split + 1, solution.length());
  }

  public String getSolutionSetId() {
    return solutionSetId;
  }

  public String getSolutionId() {
    return solutionId;
  }

  /**
   * Stores both ids directly. If either is null, getSolution returns null.
   */
  public void setSolution(String solutionSetId, String solutionId) {
    this.solutionSetId = solutionSetId;
    this.solutionId = solutionId;
  }

  /**
   * The city to use when determining the sales market of the query.
   */
  public String getSalesCity() {
    return salesCity;
  }

  public void setSalesCity(String salesCity) {
    this.salesCity = salesCity;
  }

  public CalendarParams getCalendarParams() {
    return calendarParams;
  }

  public void setCalendarParams(CalendarParams calendarParams) {
    this.calendarParams = calendarParams;
  }

  public WeekendParams getWeekendParams() {
    return weekendParams;
  }

  public void setWeekendParams(WeekendParams weekendParams) {
    this.weekendParams = weekendParams;
  }

  /**
   * Unboxes the field, so it throws NullPointerException after clearAllowChangeOfAirport. The same
   * holds for the multi-carrier and availability getters after their clear methods.
   */
  public boolean isAllowChangeOfAirport() {
    return allowChangeOfAirport;
  }

  public void setChangeOfAirport(boolean allowChangeOfAirport) {
    this.allowChangeOfAirport = allowChangeOfAirport;
  }

  public boolean isAllowMultiCarrier() {
    return allowMultiCarrier;
  }

  public void setAllowMultiCarrier(boolean allowMultiCarrier) {
    this.allowMultiCarrier = allowMultiCarrier;
  }

  public Cabin getCabin() {
    return cabin;
  }

  @JsonSerialize(include = Inclusion.NON_NULL)
  public void setCabin(Cabin cabin) {
    this.cabin = cabin;
  }

  public boolean isCheckAvailability() {
    return checkAvailability;
  }

  public void setCheckAvailability(boolean checkAvailability) {
    this.checkAvailability = checkAvailability;
  }

  /**
   * A limit on the maximum transfer points per itinerary.
   */
  public Integer getMaxStopCount() {
    return maxStopCount;
  }

  public void setMaxStopCount(Integer maxStopCount) {
    this.maxStopCount = maxStopCount;
  }

  /**
   * Enable stops-based itinerary summarization.
   */
  public Set<Integer> getSummaryByStopCount() {
    return summarizeByStops;
  }

  public void addSummaryByStopCount(Integer stopCount) {
    summarizeByStops.add(checkNotNull(stopCount));
  }

  public void clearSummaryByStopCount() {
    summarizeByStops.clear();
  }

  public int getNumSolutions() {
    return numSolutions;
  }

  public void setNumSolutions(int numSolutions) {
    this.numSolutions = numSolutions;
  }

  public CurrencyCode getDisplayCurrency() {
    return displayCurrency;
  }

  public void setDisplayCurrency(CurrencyCode displayCurrency) {
    this.displayCurrency = displayCurrency;
  }

  /**
   * Returns the live set, so changes made through it alter this object and its serialized
   * carriers.
   */
  public Set<String> getCarriers() {
    return carriers;
  }

  /**
   * Add a single selected carrier to the search.
   */
  public void addCarrier(String carrierCode) {
    carriers.add(carrierCode);
  }

  /**
   * @see #addCarrier(java.lang.String)
   */
  public void addCarriers(Collection<String> carrierCodes) {
    carriers.addAll(carrierCodes);
  }

  /**
   * Set the selected carriers to be searched.
   */
  public void setCarriers(Collection<String> carrierCodes) {
    // Clears before adding, so an empty collection removes all carriers. The collection must not
    // be null.
    carriers.clear();
    carriers.addAll(carrierCodes);
  }

  public void clearCarriers() {
    carriers.clear();
  }

  public Set<String> getCarriersForSummary() {
    return summarizeByCarrier;
  }

  public void addCarrierForSummary(String carrierCode) {
    summarizeByCarrier.add(carrierCode);
  }

  public void addCarriersForSummary(Collection<String> carrierCodes) {
    summarizeByCarrier.addAll(carrierCodes);
  }

  public void setCarriersForSummary(Collection<String> carrierCodes) {
    summarizeByCarrier.clear();
    summarizeByCarrier.addAll(carrierCodes);
  }

  public void clearCarriersForSummary() {
    summarizeByCarrier.clear();
  }

  public Passengers getPassengers() {
    return passengers;
  }

  public void setPassengers(Passengers passengers) {
    // Null is rejected here. clearPassengers is the way to null the field, which then drops pax
    // from the JSON.
    this.passengers = checkNotNull(passengers);
  }

  public void clearPassengers() {
    passengers = null;
  }

  public List<SliceSpec> getSlices() {
    return slices;
  }

  public void addSlice(SliceSpec slice) {
    slices.add(checkNotNull(slice));
  }

  public void clearSlices() {
    slices.clear();
  }

  /**
   * Returns true when any slice has a time range other than null or the two any values, or when
   * any flag, stop limit, currency or sales city differs from its default. A null flag or null
   * stop count counts as unset. For example, a maxStopCount of 1 is below 99, so the result is
   * true.
   */
  public boolean hasAdvancedOptions() {
    for (SliceSpec s : slices) {
      TimeRange r = s.getTimeRange();
      if (r != null && !r.equals(TimeRange.ARRIVE_ANY) && !r.equals(TimeRange.DEPART_ANY)) {
        return true;
      }
    }

    return (allowMultiCarrier != null && !allowMultiCarrier)
        || (allowChangeOfAirport != null && !allowChangeOfAirport)
        || (checkAvailability != null && !checkAvailability)
        || (maxStopCount != null && maxStopCount.compareTo(MAX_STOPS_ANY) < 0)
        || displayCurrency != null
        || !Strings.isNullOrEmpty(salesCity);
  }

  /**
   * Puts every slice's time range to DEPART_ANY, and the flags, stop limit, currency and sales
   * city back to their defaults. Cabin, carriers, passengers and slices themselves are kept.
   */
  public void clearAdvancedOptions() {
    for (SliceSpec s : slices) {
      s.setTimeRange(TimeRange.DEPART_ANY);
    }

    setMaxStopCount(MAX_STOPS_ANY);
    setAllowMultiCarrier(true);
    setChangeOfAirport(true);
    setCheckAvailability(true);
    setDisplayCurrency(null);
    setSalesCity(null);
  }

  /**
   * Sets are copied and passengers and each slice are cloned, so editing them on the copy doesn't
   * reach this object. calendarParams, cabin and currency are shared references.
   */
  @Override
  public Parameters clone() {
    Parameters p = new Parameters();
    p.allowChangeOfAirport = allowChangeOfAirport;
    p.allowMultiCarrier = allowMultiCarrier;
    p.cabin = cabin;
    p.calendarParams = calendarParams;
    p.carriers.addAll(carriers);
    p.checkAvailability = checkAvailability;
    p.displayCurrency = displayCurrency;
    p.maxStopCount = maxStopCount;
    p.numSolutions = numSolutions;
    p.passengers = passengers.clone();
    p.salesCity = salesCity;
    for (SliceSpec s : slices) {
      p.slices.add(s.clone());
    }
    p.summarizeByCarrier.addAll(summarizeByCarrier);
    p.summarizeByStops.addAll(summarizeByStops);
    return p;
  }

  public void clearAllowChangeOfAirport() {
    allowChangeOfAirport = null;
  }

  public void clearAllowMultiCarrier() {
    allowMultiCarrier = null;
  }

  public void clearCheckAvailability() {
    checkAvailability = null;
  }

  public int numSlices() {
    return slices == null ? 0 : slices.size();
  }

  /**
   * True if this search consists only of two slices, where the second slice goes from the
   * destinations of the first slice back to the origins.
   */
  public boolean isRoundTrip() {
    // Compares airport lists by containment in both directions, ignoring order. For example,
    // SFO->JFK then JFK->SFO passes, and any slice count other than two gives false.
    return slices.size() == 2
        && slices.get(0).getOrigins().containsAll(slices.get(1).getDestinations())
        && slices.get(0).getDestinations().containsAll(slices.get(1).getOrigins());
  }

  /**
   * True if this search has more than one slice and the slices don't form a closed chain: the
   * last slice doesn't return to the origins of the first slice, or some slice's origins are
   * not all among the previous slice's destinations.
   */
  public boolean isOpenJaw() {
    // Zero or one slice is never open jaw.
    if (slices == null || slices.size() <= 1) {
      return false;
    }

    SliceSpec first = slices.get(0);
    SliceSpec last = Iterables.getLast(slices);
    // First test: the final destinations must include every first origin. For example, A->B, B->C
    // is open jaw because [C] lacks A.
    if (!last.getDestinations().containsAll(first.getOrigins())) {
      return true;
    }

    // Next, each slice's origins must be within the previous slice's destinations. For example,
    // A->B, C->A returns true because [B] doesn't cover C, while A->B, B->A reaches false.
    List<String> previousDestinations = null;
    for (SliceSpec s : slices) {
      if (previousDestinations != null
          && !previousDestinations.containsAll(s.getOrigins())) {
        return true;
      }
      previousDestinations = s.getDestinations();
    }

    return false;
  }
}
