package com.google.android.apps.onthefly.boombox;

import com.google.android.apps.onthefly.boombox.data.Airport;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Cabin;
import com.google.android.apps.onthefly.common.CurrencyCode;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Static utility methods and classes for interacting with Boombox protocol buffers,
 * represented as {@link ResultPb} classes.
 */
public class ResultProtoUtils {

  private ResultProtoUtils() {}

  /**
   * Returns an iterable of {@link ResultPb.Slice}s referred to by a {@link ResultPb.Solution}.
   *
   * @param result the result to traverse
   * @param solution the {@code Solution} to search for {@code Slice}s
   * @return an iterable of {@code Slice}s referred to by the given {@code Solution};
   *         unmodifiable and never {@code null}
   */
  public static Iterable<ResultPb.Slice> slices(Result result, ResultPb.Solution solution) {
    // Inline slices take precedence; when a solution has any, its slice indices are ignored.
    // Otherwise indices resolve lazily against result, so indices [2, 0] yield result slice 2,
    // then slice 0. A bad index fails only when iterated.
    return solution.getSliceCount() > 0 ? solution.getSliceList()
        : new SliceIterable(result, solution);
  }

  /**
   * Returns an iterable of {@link ResultPb.Segment}s referred to by a {@link ResultPb.Slice}.
   *
   * @param result the result to traverse
   * @param slice the {@code Slice} to search for {@code Segment}s
   * @return an iterable of {@code Segment}s referred to by the given {@code Slice};
   *         unmodifiable and never {@code null}
   */
  public static Iterable<ResultPb.Segment> segments(Result result, ResultPb.Slice slice) {
    // Same rule as slices(): inline segments win, and otherwise segment indices resolve against
    // result.
    return slice.getSegmentCount() > 0 ? slice.getSegmentList()
        : new SegmentIterable(result, slice);
  }

  /**
   * Returns an iterable of {@link ResultPb.Leg}s referred to by a {@link ResultPb.Segment}.
   *
   * @param result the result to traverse
   * @param segment the {@code Segment} to search for {@code Leg}s
   * @return an iterable of {@code Leg}s referred to by the given {@code Segment};
   *         unmodifiable and never {@code null}
   */
  public static Iterable<ResultPb.Leg> legs(Result result, ResultPb.Segment segment) {
    // Same rule as slices(): inline legs win, and otherwise leg indices resolve against result.
    return segment.getLegCount() > 0 ? segment.getLegList() : new LegIterable(result, segment);
  }

  /**
   * Returns the first leg of the first segment of the first slice of the solution.
   *
   * @throws NoSuchElementException if the solution, its first slice or its first
   *         segment is empty
   */
  public static ResultPb.Leg getFirstLeg(Result result, ResultPb.Solution solution) {
    Preconditions.checkNotNull(result, "result cannot be null");
    Preconditions.checkNotNull(solution, "solution cannot be null");

    // Get the first slice or the only slice if the solution refers to
    // one slice
    ResultPb.Slice slice;
    // Inline entries are checked before indices, matching slices(), segments() and legs().
    if (solution.getSliceCount() > 0) {
      slice = solution.getSlice(0);
    } else if (solution.getSliceIndexCount() > 0) {
      int index = solution.getSliceIndex(0);
      // The index points into result's top-level slice list, not into the solution.
      slice = result.getSlice(index);
    } else {
      throw new NoSuchElementException("The solution is empty.");
    }

    // Get the first segment or the only segment if the slice refers to one
    // segment
    ResultPb.Segment segment;
    if (slice.getSegmentCount() > 0) {
      segment = slice.getSegment(0);
    } else if (slice.getSegmentIndexCount() > 0) {
      int index = slice.getSegmentIndex(0);
      segment = result.getSegment(index);
    } else {
      throw new NoSuchElementException("The first slice contains no segments.");
    }

    // Get the first leg or the only leg if the segment refers to one leg
    ResultPb.Leg leg;
    if (segment.getLegCount() > 0) {
      leg = segment.getLeg(0);
    } else if (segment.getLegIndexCount() > 0) {
      int index = segment.getLegIndex(0);
      leg = result.getLeg(index);
    } else {
      throw new NoSuchElementException("The first segment contains no legs.");
    }
    return leg;
  }
  /**
   * A null cabin throws NullPointerException from the switch. Constants without a case are
   * rejected rather than given a default.
   */
  public static ResultPb.Cabin cabinToProto(Cabin cabin) {
    ResultPb.Cabin result;
    switch (cabin) {
    case BUSINESS:
      result = ResultPb.Cabin.BUSINESS;
      break;
    case COACH:
      result = ResultPb.Cabin.COACH;
      break;
    case FIRST:
      result = ResultPb.Cabin.FIRST;
      break;
    case PREMIUM_COACH:
      result = ResultPb.Cabin.PREMIUM_COACH;
      break;
    default:
      throw new IllegalArgumentException("Unmapped cabin type: " + cabin);
    }
    return result;
  }

  /**
   * A null type throws NullPointerException from the switch. Unlisted proto values are rejected
   * rather than given a default.
   */
  public static Cabin protoToCabin(ResultPb.Cabin type) {
    Cabin result;
    switch (type) {
    case BUSINESS:
      result = Cabin.BUSINESS;
      break;
    case COACH:
      result = Cabin.COACH;
      break;
    case FIRST:
      result = Cabin.FIRST;
      break;
    case PREMIUM_COACH:
      result = Cabin.PREMIUM_COACH;
      break;
    default:
      throw new IllegalArgumentException("Unmapped cabin type: " + type);
    }
    return result;
  }

  /**
   * Stores the currency by enum name and the amount in micros, so 12.50 becomes 12500000. money
   * must be non-null.
   */
  public static ResultPb.Money moneyToProto(Money money) {
    return ResultPb.Money.newBuilder()
        .setCurrencyCode(money.getCurrencyCode().name())
        .setValueMicros(money.getMicros())
        .build();
  }

  /**
   * CurrencyCode.valueOf throws IllegalArgumentException for any name not in the enum, so proto
   * codes must match the enum names exactly.
   */
  public static Money protoToMoney(ResultPb.Money proto) {
     return new Money(proto.getValueMicros(),
         CurrencyCode.valueOf(proto.getCurrencyCode()));
  }

  /**
   * Joda months are 1-based, so January is stored as 1.
   */
  public static ResultPb.Date localDateToProto(LocalDate date) {
    return ResultPb.Date.newBuilder()
        .setYear(date.getYear())
        .setMonth(date.getMonthOfYear())
        .setDay(date.getDayOfMonth())
        .build();
  }

  /**
   * Joda validates the fields, so month 0 or April 31 throws rather than rolling over.
   */
  public static LocalDate protoToLocalDate(ResultPb.Date date) {
    return new LocalDate(date.getYear(),
        date.getMonth(),
        date.getDay());
  }

  /**
   * Keeps the instant and only the offset in effect at that instant, e.g. 7200000 for +02:00. The
   * zone's identity and DST rules are lost.
   */
  public static ResultPb.Time dateTimeToProto(DateTime dateTime) {
    return ResultPb.Time.newBuilder()
        .setTimestamp(dateTime.getMillis())
        .setTimezoneOffset(dateTime.getZone().getOffset(dateTime.getMillis()))
        .build();
  }

  /**
   * Rebuilds with a fixed-offset zone, so the instant round-trips but the original zone's DST
   * changes no longer apply.
   */
  public static DateTime protoToDateTime(ResultPb.Time time) {
    return new DateTime(time.getTimestamp(),
        DateTimeZone.forOffsetMillis(time.getTimezoneOffset()));
  }

  /**
   * input.getPrice() must be non-null; unlike the reverse direction, there is no absent-price
   * case.
   */
  public static ResultPb.SolutionPrice solutionPriceToProto(SolutionPrice input) {
    return ResultPb.SolutionPrice.newBuilder()
        .setPreferredCabin(input.isPreferredCabin())
        .setPrice(moneyToProto(input.getPrice()))
        .build();
  }

  /**
   * A proto without a price becomes a SolutionPrice with a null Money.
   */
  public static SolutionPrice protoToSolutionPrice(ResultPb.SolutionPrice input) {
    return new SolutionPrice(input.hasPrice() ? protoToMoney(input.getPrice()) : null,
        input.getPreferredCabin());
  }

  /**
   * Creates a synthetic Result that contains the ProtocolBuffer Result from the result of a
   * SolutionList request for a single solution, merged with SolutionDetails information for the
   * same solutionId.
   * @param solutionListResult  The result from a SolutionList request.
   * @param solutionDetailsResult The result from a SolutionDetails request.
   * @param solution The solution to include in the merged result.
   * @return  A result that "merges" the information in the solution list result with that in the
   *    solution details result.
   */
  public static Result mergeIntoToReprice(Result solutionListResult, Result solutionDetailsResult,
      ResultPb.Solution solution) {
    // The details must carry the same solution id, or the merged result would pair one solution's
    // details with another's itinerary.
    if (!solutionDetailsResult.getProto().hasSolutionDetails()
        || !solutionDetailsResult.getSolutionDetails().getSolutionId().equals(solution.getId())) {
      throw new IllegalArgumentException("Solution does not match SolutionDetails");
    }
    ResultPb.Result solutionDetailsProto = solutionDetailsResult.getProto();
    ResultPb.Result solutionListProto = solutionListResult.getProto();

    // With exactly one solution, every summary price below equals its display total.
    ResultPb.Money price = solution.getDisplayTotal();

    ResultPb.Result.Builder resultBuilder = ResultPb.Result.newBuilder();
    resultBuilder.setDataCenterId(solutionDetailsProto.getDataCenterId());
    resultBuilder.setId(solutionDetailsProto.getId());
    resultBuilder.setMinSaleTotal(price);
    resultBuilder.setNumSolutions(1);
    resultBuilder.setSessionId(solutionDetailsProto.getSessionId());
    resultBuilder.setSolutionDetails(solutionDetailsProto.getSolutionDetails());
    resultBuilder.setTime(solutionDetailsProto.getTime());
    resultBuilder.setResultSummary(ResultPb.ResultSummary.newBuilder()
      .setSolutionCount(1)
      .setMinPrice(price)
      .setMaxPrice(price)
      .setHighest(price)
      .setLowest(price)
      .build());
    ResultPb.Solution inlinedSolution = solutionListResult.inlineSolution(solution);
    resultBuilder.addSolution(inlinedSolution);

    // Need to copy over relevant airport, aircraft, carrier, and city data.
    Set<String> aircraftCodes = Sets.newHashSet();
    Set<String> carrierCodes = Sets.newHashSet();
    Set<String> airportCodes = Sets.newHashSet();
    Set<String> cityCodes = Sets.newHashSet();

    // Collect all of the relevant codes.
    for (ResultPb.Slice slice : slices(solutionListResult, inlinedSolution)) {
      for (ResultPb.Segment segment : segments(solutionListResult, slice)) {
        carrierCodes.add(segment.getCarrier());

        for (ResultPb.Leg leg : legs(solutionListResult, segment)) {
          aircraftCodes.add(leg.getAircraft());

          airportCodes.add(leg.getOrigin());
          airportCodes.add(leg.getDestination());

          // The disclosed operating airline is collected too, so its airline record survives the
          // filtering below.
          if (leg.hasOperationalDisclosure()) {
            ResultPb.OperationalDisclosure disc = leg.getOperationalDisclosure();
            if (disc.hasAirlineCode()) {
              carrierCodes.add(disc.getAirlineCode());
            }
          }
        }
      }
    }
    // Now lookup the cities that correspond to those airports.
    Map<String, Airport> airportsByCode = solutionListResult.getAirports();
    // Every leg airport must be in the list result's airport map; a missing code makes get return
    // null and getCity throw NullPointerException.
    for (String airportCode : airportCodes) {
      cityCodes.add(airportsByCode.get(airportCode).getCity());
    }

    // Copies are required because proto repeated-field lists are unmodifiable and the filters
    // below remove in place.
    List<ResultPb.Aircraft> aircraft = Lists.newArrayList(solutionListProto.getAircraftList());
    List<ResultPb.Airport> airports = Lists.newArrayList(solutionListProto.getAirportList());
    List<ResultPb.Airline> airlines = Lists.newArrayList(solutionListProto.getAirlineList());
    List<ResultPb.City> cities = Lists.newArrayList(solutionListProto.getCityList());

    // Filter out the non-relevant records.
    Iterator<ResultPb.Aircraft> aircraftIterator = aircraft.iterator();
    // A record is kept only if its code was collected above. Codes with no matching record add
    // nothing.
    while (aircraftIterator.hasNext()) {
      if (!aircraftCodes.contains(aircraftIterator.next().getCode())) {
        aircraftIterator.remove();
      }
    }

    Iterator<ResultPb.Airport> airportIterator = airports.iterator();
    while (airportIterator.hasNext()) {
      if (!airportCodes.contains(airportIterator.next().getCode())) {
        airportIterator.remove();
      }
    }

    Iterator<ResultPb.Airline> airlineIterator = airlines.iterator();
    while (airlineIterator.hasNext()) {
      if (!carrierCodes.contains(airlineIterator.next().getCode())) {
        airlineIterator.remove();
      }
    }

    Iterator<ResultPb.City> cityIterator = cities.iterator();
    while (cityIterator.hasNext()) {
      if (!cityCodes.contains(cityIterator.next().getCode())) {
        cityIterator.remove();
      }
    }

    // Finally, add the data to the synthetic result.
    resultBuilder.addAllAircraft(aircraft);
    resultBuilder.addAllAirport(airports);
    resultBuilder.addAllAirline(airlines);
    resultBuilder.addAllCity(cities);

    return new Result(resultBuilder);
  }

  /**
   * A read-only iterator for traversing ProtocolBuffer-defined legs referred to by index.
   */
  static class LegIterator implements Iterator<ResultPb.Leg> {

    private ResultPb.Segment segment;
    private ResultPb.Result proto;
    int indexOffset = 0;

    public LegIterator(Result result, ResultPb.Segment segment) {
      this.segment = segment;
      this.proto = result.getProto();
    }

    @Override
    public boolean hasNext() {
      // Only indexed legs are counted; inline legs are returned by legs() directly and never reach
      // this iterator.
      return indexOffset < segment.getLegIndexCount();
    }

    /**
     * Callers must check hasNext() first, because the indexed list lookup is the only bounds
     * check.
     */
    @Override
    public ResultPb.Leg next() {
      return proto.getLeg(segment.getLegIndex(indexOffset++));
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * An iterable for the list of legs of a proto-defined segment.
   */
  static class LegIterable implements Iterable<ResultPb.Leg> {

    private Result result;
    private ResultPb.Segment segment;

    public LegIterable(Result result, ResultPb.Segment segment) {
      this.result = result;
      this.segment = segment;
    }

    /**
     * Each call returns a fresh iterator, so the iterable can be traversed repeatedly, as getFirst
     * and getLast do on the same legs.
     */
    @Override
    public Iterator<ResultPb.Leg> iterator() {
      return new LegIterator(result, segment);
    }

  }

  /**
   * A read-only iterator for traversing ProtocolBuffer-defined segments referred to by index.
   */
  static class SegmentIterator implements Iterator<ResultPb.Segment> {

    private ResultPb.Slice slice;
    private ResultPb.Result proto;
    int indexOffset = 0;

    public SegmentIterator(Result result, ResultPb.Slice slice) {
      this.slice = slice;
      this.proto = result.getProto();
    }

    @Override
    public boolean hasNext() {
      // Only indexed segments are counted; inline segments never reach this iterator.
      return indexOffset < slice.getSegmentIndexCount();
    }

    @Override
    public ResultPb.Segment next() {
      // Callers must check hasNext() first, because the indexed list lookup is the only bounds
      // check.
      return proto.getSegment(slice.getSegmentIndex(indexOffset++));
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * An iterable for the list of segments of a proto-defined slice.
   */
  static class SegmentIterable implements Iterable<ResultPb.Segment> {

    private Result result;
    private ResultPb.Slice slice;

    public SegmentIterable(Result result, ResultPb.Slice slice) {
      this.result = result;
      this.slice = slice;
    }

    @Override
    public Iterator<ResultPb.Segment> iterator() {
      return new SegmentIterator(result, slice);
    }

  }

  /**
   * A read-only iterator for traversing ProtocolBuffer-defined slices referred to by index.
   */
  static class SliceIterator implements Iterator<ResultPb.Slice> {

    private ResultPb.Solution solution;
    private ResultPb.Result proto;
    int indexOffset = 0;

    public SliceIterator(Result result, ResultPb.Solution solution) {
      this.solution = solution;
      this.proto = result.getProto();
    }

    @Override
    public boolean hasNext() {
      // Only indexed slices are counted; inline slices never reach this iterator.
      return indexOffset < solution.getSliceIndexCount();
    }

    @Override
    public ResultPb.Slice next() {
      // Callers must check hasNext() first, because the indexed list lookup is the only bounds
      // check.
      return proto.getSlice(solution.getSliceIndex(indexOffset++));
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * An iterable for a list of proto-defined slices.
   */
  static class SliceIterable implements Iterable<ResultPb.Slice> {

    private Result result;
    private ResultPb.Solution solution;

    public SliceIterable(Result result, ResultPb.Solution solution) {
      this.result = result;
      this.solution = solution;
    }

    @Override
    public Iterator<ResultPb.Slice> iterator() {
      return new SliceIterator(result, solution);
    }
  }
}
