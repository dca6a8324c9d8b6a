/*
 * Builds predicates that keep or drop flight-search solutions. It also turns each filter into a
 * parcelable spec from which the filter can be rebuilt. Each concrete SolutionFilter tests one
 * aspect of a solution, mostly by resolving the solution's slice indexes through a shared Result,
 * and reports its own key and parameter through toSpec. and() chains filters into AndFilter trees,
 * whose specs merge into one map. SolutionFilterSpec.createFilter rebuilds the chain, and because
 * it needs a Result it can only run once one is at hand.
 */
package com.evvitra.android.airshop.results;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.data.Airport;
import com.google.android.apps.onthefly.boombox.data.Carrier;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.BoundType;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.primitives.Ints;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SolutionFilters {
  /**
   * Formats the date filters' labels, e.g. "Mar 5" in an English locale.
   */
  private static final DateTimeFormatter SHORT_DATE = DateTimeFormat.forPattern("MMM d");

  /**
   * Combines two optional filters: null with null gives null, and a single non-null side is
   * returned unchanged. Two filters become an AndFilter with a first; createFilter relies on this
   * to start from a null accumulator.
   */
  public static SolutionFilter and(@Nullable SolutionFilter a, @Nullable SolutionFilter b) {
    if (a != null) {
      b = b == null ? a : new AndFilter(a, b);
    }
    return b;
  }

  /**
   * Keeps solutions whose maximum stop count lies in a range. The range is stored in canonical
   * integer form, so [1,3] and [1,4) match and print the same.
   */
  public static class StopCountFilter extends SolutionFilter implements Serializable {
    private Range<Integer> range;

    public StopCountFilter(Range<Integer> range) {
      this.range = range.canonical(DiscreteDomain.integers());
    }

    @Override
    public boolean apply(ResultPb.Solution input) {
      return range.contains(input.getMaxStops());
    }

    @Override
    public String toString() {
      // Canonical bounded ranges are closed below and open above, so a range holding exactly one
      // count k appears as [k, k+1). For example, [0,1) prints "Nonstop" and [2,3) prints "2
      // Stops".
      if (isSingletonRange(range)) {
        if (range.lowerEndpoint() == 0) {
          return "Nonstop";
        } else if (range.lowerEndpoint() == 1) {
          return "One Stop";
        } else {
          return range.lowerEndpoint() + " Stops";
        }
      } else if (range.hasLowerBound() && range.hasUpperBound()) {
        // The upper endpoint is exclusive after canonicalization, hence the minus one: [1,4)
        // prints "1-3 Stops".
        return range.lowerEndpoint() + "-" + (range.upperEndpoint() - 1) + " Stops";
      } else if (range.hasLowerBound() && !range.hasUpperBound()) {
        return range.lowerEndpoint() + "+ Stops";
      } else if (range.hasUpperBound() && !range.hasLowerBound()) {
        return (range.upperEndpoint() > 2) ? "Up to " + (range.upperEndpoint() - 1) + " Stops"
            : "Up to 1 Stop";
      } else {
        return "Any number of Stops";
      }
    }

    /**
     * True only for [k, k+1), the canonical form of a single stop count.
     */
    private static boolean isSingletonRange(Range<Integer> r) {
      return r.hasLowerBound() && r.hasUpperBound()
          && r.upperEndpoint().equals(r.lowerEndpoint() + 1) && r.lowerBoundType().equals(BoundType.CLOSED)
          && r.upperBoundType().equals(BoundType.OPEN);
    }

    @Override
    public SolutionFilterSpec toSpec() {
      // The spec gets the canonical range, so a rebuilt filter sees the same bounds.
      return new SolutionFilterSpec().add(FilterKey.STOPS, range);
    }
  }

  /**
   * Keeps solutions whose leading slices carry the given unique ids in order. For example, prefix
   * [7, 12] keeps solutions whose first slice has id 7 and second slice id 12, and an empty prefix
   * keeps every solution.
   */
  public static class SlicePrefixFilter extends SolutionFilter {
    private final Result result;
    private final ArrayList<Integer> prefixList;
    private final int prefix[];

    public SlicePrefixFilter(Result result, ArrayList<Integer> prefix) {
      this.result = result;
      this.prefixList = prefix;
      // The int array is used for matching and the list for the spec.
      this.prefix = Ints.toArray(prefix);
    }

    @Override
    public boolean apply(ResultPb.Solution input) {
      List<Integer> slices = input.getSliceIndexList();

      // Every solution must have at least as many slice indexes as the prefix has entries, because
      // slices.get(i) is unguarded. Each index is resolved through the Result to the slice's
      // unique id before comparing.
      for (int i = 0; i < prefix.length; i++) {
        int sliceIndex = slices.get(i);
        ResultPb.Slice slice = result.getSlice(sliceIndex);
        int id = slice.getUniqueId();
        if (id != prefix[i]) {
          return false;
        }
      }

      return true;
    }

    @Override
    public String toString() {
      return "Slice" + Arrays.toString(prefix);
    }

    @Override
    public SolutionFilterSpec toSpec() {
      return new SolutionFilterSpec().add(FilterKey.PREVIOUS_SLICES, prefixList);
    }
  }

  /**
   * Keeps solutions whose carrier field equals this carrier's code. The code and short name are
   * read once, at construction.
   */
  public static class SingleCarrierFilter extends SolutionFilter implements Serializable {
    private final Carrier carrier;
    private final String code;
    private final String name;

    public SingleCarrierFilter(Carrier carrier) {
      this.carrier = carrier;
      this.code = carrier.getCode();
      this.name = carrier.getShortName();
    }

    @Override
    public boolean apply(ResultPb.Solution input) {
      return code.equals(input.getCarrier());
    }

    @Override
    public String toString() {
      return name;
    }

    @Override
    public SolutionFilterSpec toSpec() {
      return new SolutionFilterSpec().add(FilterKey.ARILINE, carrier);
    }
  }

  /**
   * Keeps solutions whose first slice starts at the airport, comparing the airport code with the
   * slice origin. Each solution needs at least one slice index.
   */
  public static class OriginAirportFilter extends SolutionFilter implements Serializable {
    private Result result;
    private Airport airport;

    public OriginAirportFilter(Result result, Airport airport) {
      this.result = result;
      this.airport = airport;
    }

    @Override
    public boolean apply(ResultPb.Solution input) {
      ResultPb.Slice firstSlice = result.getSlice(input.getSliceIndex(0));
      return airport.getCode().equals(firstSlice.getOrigin());
    }

    @Override
    public SolutionFilterSpec toSpec() {
      return new SolutionFilterSpec().add(FilterKey.ORIGIN_AIRPORT, airport);
    }

    @Override
    public String toString() {
      return "Departing from " + airport.getCode();
    }
  }

  /**
   * Compares the airport code with the destination of the solution's first slice.
   */
  public static class DestinationAirportFilter extends SolutionFilter implements Serializable {
    private Result result;
    private Airport airport;

    public DestinationAirportFilter(Result result, Airport airport) {
      this.result = result;
      this.airport = airport;
    }

    @Override
    public boolean apply(ResultPb.Solution input) {
      ResultPb.Slice firstSlice = result.getSlice(input.getSliceIndex(0));
      return airport.getCode().equals(firstSlice.getDestination());
    }

    @Override
    public SolutionFilterSpec toSpec() {
      return new SolutionFilterSpec().add(FilterKey.DESTINATION_AIRPORT, airport);
    }

    @Override
    public String toString() {
      return "Arriving at " + airport.getCode();
    }
  }

  /**
   * Matches on the date of the departure of the solution's last slice. With a single slice, this
   * is the same slice DepartureDateFilter reads.
   */
  public static class ReturnDateFilter extends DateFilter implements Predicate<ResultPb.Solution>, Serializable {
    public ReturnDateFilter(Result result, LocalDate departureDate) {
      super(result, departureDate);
    }

    @Override
    protected ResultPb.Time getTime(ResultPb.Solution input) {
      ResultPb.Slice lastSlice = result.getSlice(input.getSliceIndex(input.getSliceIndexCount() - 1));
      return lastSlice.getDeparture();
    }

    @Override
    public String toString() {
      return "Returning " + super.toString();
    }

    @Override
    public SolutionFilterSpec toSpec() {
      return new SolutionFilterSpec().add(FilterKey.RETURN_DATE, date);
    }
  }

  /**
   * Matches on the date of the departure of the solution's first slice.
   */
  public static class DepartureDateFilter extends DateFilter implements Predicate<ResultPb.Solution>, Serializable {
    public DepartureDateFilter(Result result, LocalDate departureDate) {
      super(result, departureDate);
    }

    @Override
    protected ResultPb.Time getTime(ResultPb.Solution input) {
      ResultPb.Slice firstSlice = result.getSlice(input.getSliceIndex(0));
      return firstSlice.getDeparture();
    }

    @Override
    public String toString() {
      return "Departing " + super.toString();
    }

    @Override
    public SolutionFilterSpec toSpec() {
      return new SolutionFilterSpec().add(FilterKey.DEPARTURE_DATE, date);
    }
  }

  /**
   * Shared date matching: the chosen date becomes a half-open window of one UTC day in
   * milliseconds. Subclasses choose which slice's departure time is tested against it.
   */
  static abstract class DateFilter extends SolutionFilter implements Serializable {
    protected LocalDate date;
    protected Result result;
    private long rangeStartMillis;
    private long rangeEndMillis;
    private String label;

    public DateFilter(Result result, LocalDate date) {
      this.date = date;
      this.result = result;

      // The window runs from the UTC start of the date up to, but not including, the UTC start of
      // the next day.
      DateTime t = date.toDateTimeAtStartOfDay(DateTimeZone.UTC);
      this.rangeStartMillis = t.getMillis();
      this.rangeEndMillis = t.plusDays(1).getMillis();
      this.label = SHORT_DATE.print(date);
    }

    @Override
    public boolean apply(ResultPb.Solution input) {
      ResultPb.Time departure = getTime(input);
      // The test uses the timestamp shifted by the slice's timezone offset, not the raw timestamp.
      // Because the window is half-open, a shifted value exactly equal to rangeEndMillis falls
      // outside this date.
      long shifted = departure.getTimestamp() + departure.getTimezoneOffset();

      return shifted >= rangeStartMillis && shifted < rangeEndMillis;
    }

    @Override
    public String toString() {
      return label;
    }

    protected abstract ResultPb.Time getTime(ResultPb.Solution input);
  }

  /**
   * Matches only when both filters match; b is not consulted once a rejects.
   */
  private static class AndFilter extends SolutionFilter implements Serializable {
    private SolutionFilter a;
    private SolutionFilter b;

    public AndFilter(SolutionFilter a, SolutionFilter b) {
      this.a = Preconditions.checkNotNull(a);
      this.b = Preconditions.checkNotNull(b);
    }

    @Override
    public boolean apply(@Nullable ResultPb.Solution t) {
      return a.apply(t) && b.apply(t);
    }

    @Override
    public String toString() {
      // Labels are joined with commas, so nested AndFilters print as a flat list such as "Nonstop,
      // Departing Mar 5".
      return a.toString() + ", " + b.toString();
    }

    @Override
    public SolutionFilterSpec toSpec() {
      // When a key is in both specs, b's parameter wins, because mergedWith lets its argument
      // overwrite.
      return a.toSpec().mergedWith(b.toSpec());
    }
  }

  /**
   * Base for all filters: a Guava predicate over solutions that can also describe itself as a
   * spec.
   */
  public static abstract class SolutionFilter implements Predicate<ResultPb.Solution> {
    public abstract SolutionFilterSpec toSpec();
  }

  /**
   * Parcels store these by name(), so renaming a constant makes valueOf throw when reading a
   * parcel written under the old name.
   */
  public enum FilterKey {
    DEPARTURE_DATE,
    RETURN_DATE,
    ARILINE,
    ORIGIN_AIRPORT,
    DESTINATION_AIRPORT,
    STOPS,
    PREVIOUS_SLICES
  }

  /**
   * Holds at most one parameter per FilterKey. Each parameter must be the type that key's filter
   * takes: LocalDate, Airport, Carrier, Range<Integer> or ArrayList<Integer>.
   */
  public static class SolutionFilterSpec implements Parcelable {
    public static final Parcelable.Creator<SolutionFilterSpec> CREATOR =
        new Parcelable.Creator<SolutionFilterSpec>() {
          public SolutionFilterSpec createFromParcel(Parcel source) {
            SolutionFilterSpec spec = new SolutionFilterSpec();
            // Reads back exactly what writeToParcel writes, in the same order: a count, then for
            // each entry the key name followed by its serialized parameter.
            int paramCount = source.readInt();

            for (int i = 0; i < paramCount; i++) {
              FilterKey key = FilterKey.valueOf(source.readString());
              Serializable param = source.readSerializable();
              spec.add(key, param);
            }

            return spec;
          }

          public SolutionFilterSpec[] newArray(int size) {
            return new SolutionFilterSpec[size];
          }
        };

    private final Map<FilterKey, Serializable> filterParams = Maps.newHashMap();

    /**
     * A second add with the same key replaces the earlier parameter; returns this for chaining.
     */
    public SolutionFilterSpec add(FilterKey key, Serializable param) {
      filterParams.put(key, param);
      return this;
    }

    /**
     * Builds a new spec and leaves both inputs unchanged; other's entries override this one's on
     * shared keys.
     */
    public SolutionFilterSpec mergedWith(SolutionFilterSpec other) {
      SolutionFilterSpec spec = new SolutionFilterSpec();
      spec.filterParams.putAll(this.filterParams);
      spec.filterParams.putAll(other.filterParams);
      return spec;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(filterParams.size());
      for (Map.Entry<FilterKey, Serializable> e : filterParams.entrySet()) {
        dest.writeString(e.getKey().name());
        dest.writeSerializable(e.getValue());
      }
    }

    /**
     * Builds one filter per entry and ANDs them together; an empty spec yields null. The chain
     * follows the HashMap's iteration order, which affects evaluation order and toString. A
     * parameter of the wrong type fails at a cast here or later, when the filter runs.
     */
    public SolutionFilter createFilter(Result result) {
      SolutionFilter filter = null;
      for (Map.Entry<FilterKey, Serializable> param : filterParams.entrySet()) {
        switch (param.getKey()) {
          case DEPARTURE_DATE:
            filter = and(filter, new DepartureDateFilter(result, (LocalDate) param.getValue()));
            break;
          case DESTINATION_AIRPORT:
            filter = and(filter, new DestinationAirportFilter(result, (Airport) param.getValue()));
            break;
          case ORIGIN_AIRPORT:
            filter = and(filter, new OriginAirportFilter(result, (Airport) param.getValue()));
            break;
          case PREVIOUS_SLICES:
            filter = and(filter, new SlicePrefixFilter(result,
                (ArrayList<Integer>) param.getValue()));
            break;
          case RETURN_DATE:
            filter = and(filter, new ReturnDateFilter(result, (LocalDate) param.getValue()));
            break;
          case STOPS:
            filter = and(filter, new StopCountFilter((Range<Integer>) param.getValue()));
            break;
          case ARILINE:
            filter = and(filter, new SingleCarrierFilter((Carrier) param.getValue()));
            break;
        }
      }
      return filter;
    }

    /**
     * Returns the map's live key view, so it reflects later add calls.
     */
    public Set<FilterKey> getKeys() {
      return filterParams.keySet();
    }
  }
}
