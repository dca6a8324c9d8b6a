package com.google.android.apps.onthefly.boombox;

import com.google.android.apps.onthefly.boombox.data.Aircraft;
import com.google.android.apps.onthefly.boombox.data.Airport;
import com.google.android.apps.onthefly.boombox.data.Carrier;
import com.google.android.apps.onthefly.boombox.data.City;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import org.joda.time.LocalDate;

/**
 * Holder class for the server response for a flight trip request. Includes trip
 * information as well as a proto backing representation.
 */
public class Result {

  // Localized data such as city names, aircraft, airports etc.
  private Map<String, Aircraft> aircrafts;
  private Map<String, Airport> airports;

  // One-dimensional lookup
  private Map<LocalDate, Money> calendarDaysOneWay;
  private Map<String, City> cities;
  private Map<String, Carrier> carriers;

  // Lookup pricing by [date, duration]
  private Table<LocalDate, Integer, SolutionPrice> calendarDaysRoundTrip;

  // Lookup pricing by [carrierCode, numStops]
  private Table<String, Integer, SolutionPrice> carrierStopsMatrix;

  // Lookup solution count by [carrierCode, numStops]. May be null.
  private Table<String, Integer, Integer> carrierStopsSchedMatrix;

  // Lookup outbound pricing by [departureAirportCode, destinationAirportCode]
  private Table<String, String, SolutionPrice> originsDestinationsMatrix;

  // Lookup pricing by [outboundDate, returnDate]
  private Table<LocalDate, LocalDate, SolutionPrice> outboundReturnMatrix;

  private List<DayGroup> dayGroups = Collections.emptyList();
  private ResultSummary resultSummary;
  private ResultPb.Result proto;

  /**
   * A null builder leaves proto null, so only hasError() and the field getters are usable; the
   * other getters dereference proto and throw NullPointerException.
   */
  public Result(@Nullable ResultPb.Result.Builder result) {
    if (result == null) {
      proto = null;
    } else {
      // The time is set on the caller's builder before build(), because the built proto is
      // immutable. The caller's builder is changed as a side effect.
      if (!result.hasTime()) {
        // Default the time to now, with a zero timezone offset.
        result.setTime(ResultPb.Time.newBuilder()
            .setTimestamp(System.currentTimeMillis())
            .setTimezoneOffset(0)
            .build());
      }
      proto = result.build();

      // An error response skips every lookup, leaving those fields null and dayGroups the empty
      // list.
      if (!proto.hasError()) {
        // Each builder reads only proto and writes its own field, so their order does not matter.
        initSolutionSummary();
        buildAirportMap();
        buildAircraftMap();
        buildAirlineMap();
        buildCityMap();
        buildCalendarOneWayMap();
        buildCalendarRoundTripTable();
        buildCarrierStopsTable();
        buildCarrierStopsScheduleTable();
        buildOutboundReturnTable();
        buildOriginDestinationTable();
        buildDayGroupList();
      }
    }
  }

  /**
   * Creates a Result from an InputStream, reading the data as GZIP-compressed
   * protocol buffer bytes.
   * @param in the input stream
   * @throws IOException
   */
  public static Result readFrom(InputStream in) throws IOException {
    // GZIPInputStream reads the GZIP header in its constructor, so input that is not GZIP fails
    // with an IOException here. The stream is not closed; the caller owns it.
    return new Result(ResultPb.Result.newBuilder().mergeFrom(new GZIPInputStream(in)));
  }
  
  /**
   * Creates a Result from bytes, reading the data as GZIP-compressed
   * protocol buffer bytes.
   * @param buffer the bytes.
   * @throws IOException
   */
  public static Result readFrom(byte[] buffer) throws IOException {
    return readFrom(new ByteArrayInputStream(buffer));
  }

  /**
   * Writes this Result to the given OutputStream, writing the data as
   * GZIP-compressed protocol buffer bytes.
   * @param out the output stream.
   * @throws IOException
   */
  public void writeTo(OutputStream out) throws IOException {
    // The GZIP header is written to out before proto is read.
    GZIPOutputStream gzOut = new GZIPOutputStream(out);
    proto.writeTo(gzOut);
    // close() writes the GZIP trailer, without which the output cannot be fully decompressed. It
    // also closes out, so the caller's stream cannot be written to afterwards.
    gzOut.close();
  }

  /**
   * Returns the protocol buffer backing this instance, which may be null.
   */
  public ResultPb.Result getProto() {
    return proto;
  }
  
  /**
   * A Solution only has pointers to indexes into the Result proto. Use this to
   * return a solution with each SliceIndex replaced with the appropriate Slice,
   * each SegmentIndex replaced with the appropriate segment, and the legIndexes
   * replaced with the relevant Legs.
   * 
   * @param solution
   *          The solution instance to be inlined.
   * @return The solution, with pointer variables replaced by their
   *     corresponding objects.
   */
  public ResultPb.Solution inlineSolution(ResultPb.Solution solution) {
    // Indexes are resolved against this Result's slice, segment and leg lists. An index out of
    // range throws IndexOutOfBoundsException. Inlined entries are appended after any slices,
    // segments or legs already present.
    ResultPb.Solution.Builder palatableSolution = solution.toBuilder();
    for (int sliceIndex : palatableSolution.getSliceIndexList()) {
      ResultPb.Slice.Builder slice = getSlice(sliceIndex).toBuilder();
      for (int segIndex : slice.getSegmentIndexList()) {
        ResultPb.Segment.Builder seg = getSegment(segIndex).toBuilder();
        for (int legIndex : seg.getLegIndexList()) {
          seg.addLeg(getLeg(legIndex));
        }
        // Index lists are cleared only after their loops, so the list being iterated is not
        // changed mid-loop.
        seg.clearLegIndex();
        slice.addSegment(seg);
      }
      slice.clearSegmentIndex();
      palatableSolution.addSlice(slice);
    }
    palatableSolution.clearSliceIndex();
    return palatableSolution.build();
  }

  /**
   * Without a summary in the proto, resultSummary stays null. Each price is null when its field is
   * unset, rather than a zero amount.
   */
  private void initSolutionSummary() {
    if (proto.hasResultSummary()) {
      ResultPb.ResultSummary summary = proto.getResultSummary();
      resultSummary = new ResultSummary(
          summary.getSolutionCount(),
          summary.hasLowest() ? ResultProtoUtils.protoToMoney(summary.getLowest()) : null,
          summary.hasHighest() ? ResultProtoUtils.protoToMoney(summary.getHighest()) : null,
          summary.hasMinPrice() ? ResultProtoUtils.protoToMoney(summary.getMinPrice()) : null,
          summary.hasMaxPrice() ? ResultProtoUtils.protoToMoney(summary.getMaxPrice()) : null);
    }
  }

  private void buildOriginDestinationTable() {
    // No entries leaves the table null rather than empty. build() throws IllegalArgumentException
    // if the proto repeats an [origin, destination] pair, which aborts the constructor.
    if (proto.getOriginDestinationCount() > 0) {
      ImmutableTable.Builder<String, String, SolutionPrice> builder =
          ImmutableTable.builder();
      for (ResultPb.OriginDestinationSummary oneDest :
          proto.getOriginDestinationList()) {
        builder.put(oneDest.getOriginAirport(),
            oneDest.getDestinationAirport(),
            ResultProtoUtils.protoToSolutionPrice(oneDest.getPrice()));
      }
      originsDestinationsMatrix = builder.build();
    }
  }

  private void buildOutboundReturnTable() {
    // No entries leaves the table null. A repeated [outbound, return] date pair makes build()
    // throw IllegalArgumentException.
    if (proto.getOutboundReturnCount() > 0) {
      ImmutableTable.Builder<LocalDate, LocalDate, SolutionPrice> builder =
          ImmutableTable.builder();
      for (ResultPb.OutboundReturnSummary outboundReturn :
          proto.getOutboundReturnList()) {
        builder.put(ResultProtoUtils.protoToLocalDate(outboundReturn.getOutboundDate()),
            ResultProtoUtils.protoToLocalDate(outboundReturn.getReturnDate()),
            ResultProtoUtils.protoToSolutionPrice(outboundReturn.getPrice()));
      }
      outboundReturnMatrix = builder.build();
    }
  }

  private void buildCarrierStopsScheduleTable() {
    // No entries leaves the table null. A repeated [carrier, maxStops] pair makes build() throw
    // IllegalArgumentException.
    if (proto.getCarrierStopsSchedCount() > 0) {
      ImmutableTable.Builder<String, Integer, Integer> builder =
          ImmutableTable.builder();
      for (ResultPb.CarrierStopSchedSummary carrierStop :
          proto.getCarrierStopsSchedList()) {
        builder.put(carrierStop.getCarrierCode(),
            carrierStop.getMaxStops(),
            carrierStop.getSolutionCount());
      }
      carrierStopsSchedMatrix = builder.build();
    }
  }

  private void buildCarrierStopsTable() {
    // No entries leaves the table null. A repeated [carrier, maxStops] pair makes build() throw
    // IllegalArgumentException.
    if (proto.getCarrierStopsCount() > 0) {
      ImmutableTable.Builder<String, Integer, SolutionPrice> builder =
          ImmutableTable.builder();
      for (ResultPb.CarrierStopSummary carrierStop : proto.getCarrierStopsList()) {
        builder.put(carrierStop.getCarrierCode(),
            carrierStop.getMaxStops(),
            ResultProtoUtils.protoToSolutionPrice(carrierStop.getPrice()));
      }
      carrierStopsMatrix = builder.build();
    }
  }

  private void buildCalendarRoundTripTable() {
    // No entries leaves the table null. A repeated [date, days] pair makes build() throw
    // IllegalArgumentException.
    if (proto.getCalendarDaysRoundtripCount() > 0) {
      ImmutableTable.Builder<LocalDate, Integer, SolutionPrice> builder =
          ImmutableTable.builder();
      for (ResultPb.CalendarSolution cal : proto.getCalendarDaysRoundtripList()) {
        builder.put(ResultProtoUtils.protoToLocalDate(cal.getDate()), cal.getDays(),
            ResultProtoUtils.protoToSolutionPrice(cal.getPrice()));
      }
      calendarDaysRoundTrip = builder.build();
    }
  }

  private void buildCalendarOneWayMap() {
    // No entries leaves the map null. A repeated date makes build() throw
    // IllegalArgumentException.
    if (proto.getCalendarDaysOneWayCount() > 0) {
      ImmutableMap.Builder<LocalDate, Money> builder = ImmutableMap.builder();
      for (ResultPb.CalendarSolution calSol : proto.getCalendarDaysOneWayList()) {
        // Only the Money inside each price is kept; the rest of the SolutionPrice is dropped.
        builder.put(ResultProtoUtils.protoToLocalDate(calSol.getDate()),
            ResultProtoUtils.protoToMoney(calSol.getPrice().getPrice()));
      }
      calendarDaysOneWay = builder.build();
    }
  }

  private void buildAirlineMap() {
    // No entries leaves the map null. A repeated code makes build() throw
    // IllegalArgumentException.
    if (proto.getAirlineCount() > 0) {
      ImmutableMap.Builder<String, Carrier> builder = ImmutableMap.builder();
      // The loop variable shadows the field; the list expression is evaluated before it is in
      // scope, so it reads the field.
      for (ResultPb.Airline proto : proto.getAirlineList()) {
        Carrier airline = new Carrier(proto.getCode(), proto.getShortName());
        builder.put(airline.getCode(), airline);
      }
      carriers = builder.build();
    }
  }

  private void buildAircraftMap() {
    // No entries leaves the map null. A repeated code makes build() throw
    // IllegalArgumentException.
    if (proto.getAircraftCount() > 0) {
      ImmutableMap.Builder<String, Aircraft> builder = ImmutableMap.builder();
      for (ResultPb.Aircraft proto : proto.getAircraftList()) {
        Aircraft aircraft = new Aircraft(proto.getCode(),
            proto.getShortName());
        builder.put(aircraft.getCode(), aircraft);
      }
      aircrafts = builder.build();
    }
  }

  private void buildAirportMap() {
    // No entries leaves the map null. A repeated code makes build() throw
    // IllegalArgumentException.
    if (proto.getAirportCount() > 0) {
      ImmutableMap.Builder<String, Airport> builder = ImmutableMap.builder();
      for (ResultPb.Airport proto : proto.getAirportList()) {
        Airport airport = new Airport(proto.getCode(),
            proto.getCity(),
            proto.getName(),
            proto.getLatitude(),
            proto.getLongitude());
        builder.put(airport.getCode(), airport);
      }
      airports = builder.build();
    }
  }

  private void buildCityMap() {
    // No entries leaves the map null. A repeated code makes build() throw
    // IllegalArgumentException.
    if (proto.getCityCount() > 0) {
      ImmutableMap.Builder<String, City> builder = ImmutableMap.builder();
      for (ResultPb.City proto : proto.getCityList()) {
        City city = new City(proto.getCode(), proto.getName(),
            proto.getRegion());
        builder.put(proto.getCode(), city);
      }
      cities = builder.build();
    }
  }

  private void buildDayGroupList() {
    if (proto.getDaygroupSolutionCount() > 0) {
      // A populated list is a mutable ArrayList, while the default emptyList() rejects add().
      // Callers must not rely on either behaviour.
      dayGroups = Lists.newArrayListWithCapacity(proto.getDaygroupSolutionCount());
      for (ResultPb.DayGroupSolution proto : proto.getDaygroupSolutionList()) {
        DayGroup dayGroup = new DayGroup(
            proto.getLabel(),
            proto.getMinStops(),
            proto.getMaxStops(),
            ImmutableSet.copyOf(proto.getCarrierCodeList()),
            ResultProtoUtils.protoToLocalDate(proto.getFirstDay()),
            ResultProtoUtils.protoToMoney(proto.getMinPrice()));
        dayGroups.add(dayGroup);
      }
    }
  }

  public String getId() {
    return proto.getId();
  }

  public String getDatacenterId() {
    return proto.getDataCenterId();
  }

  /**
   * This is the only proto-backed accessor that tolerates a null proto.
   */
  public boolean hasError() {
    return proto != null && proto.hasError();
  }

  /**
   * Without an error set, protobuf returns the default Error instance, not null.
   */
  public ResultPb.Error getError() {
    return proto.getError();
  }

  public String getSessionId() {
    return proto.getSessionId();
  }

  /**
   * Use getCalendarDaysOneWay().get(date) to get the price for a date.
   *
   * @return the Map of dates that have one-way prices.
   */
  public Map<LocalDate, Money> getCalendarDaysOneWay() {
    return calendarDaysOneWay;
  }

  /**
   * The map is stored as given, not copied.
   */
  public void setCalendarDaysOneWay(Map<LocalDate, Money> calendarDaysOneWay) {
    this.calendarDaysOneWay = calendarDaysOneWay;
  }

  /**
   * A table of solution prices indexed by [date, trip duration]. Get the price
   * with getCalendarDaysRoundTrip().get(date, duration). If there's no solution
   * for a particular [date, duration] pair, get() returns null.
   *
   * @return the Table of prices indexed by [date, trip duration].
   */
  public Table<LocalDate, Integer, SolutionPrice> getCalendarDaysRoundTrip() {
    return calendarDaysRoundTrip;
  }

  /**
   * A table of solution prices indexed by [carrier code, max stops]. Get the
   * price with getCarrierStopsMatrix().get(carrierCode, maxStops). If there's
   * no solution for a particular [carrierCode, maxStops] pair, get() returns
   * null.
   *
   * @return the Table of prices indexed by [carrier code, max stops].
   */
  public Table<String, Integer, SolutionPrice> getCarrierStopsMatrix() {
    return carrierStopsMatrix;
  }

  /**
   * A table of solution count indexed by [carrier code, max stops]. Get the
   * count with getCarrierStopsSchedMatrix().get(carrierCode, maxStops). If
   * there's no solution for a particular [carrierCode, maxStops] pair, get()
   * returns null.
   *
   * @return the Table of counts indexed by [carrier code, max stops].
   * @see #getCarrierStopsMatrix().
   */
  public Table<String, Integer, Integer> getCarrierStopsSchedMatrix() {
    return carrierStopsSchedMatrix;
  }

  /**
   * A Map of airports indexed by the airport code. If there is no airport for
   * the given code, get() returns null.
   *
   * @return the Map of airports indexed by airport code.
   */
  public Map<String, Airport> getAirports() {
    return airports;
  }

  /**
   * A Map of aircraft indexed by the aircraft code. If there is no aircraft for
   * the given code, get() returns null.
   *
   * @return the Map of aircraft indexed by aircraft code.
   */
  public Map<String, Aircraft> getAircrafts() {
    return aircrafts;
  }

  /**
   * A map of cities indexed by the city code. If there is no city for the
   * given code, get() returns null.
   *
   * @return the Map of cities indexed by city code.
   */
  public Map<String, City> getCities() {
    return cities;
  }

  /**
   * A Map of carriers indexed by carrier code. If there is no carrier for the
   * given code, get() returns null.
   *
   * @return the Map of carriers indexed by code.
   */
  public Map<String, Carrier> getCarriers() {
    return carriers;
  }

  public List<DayGroup> getDayGroups() {
    return dayGroups;
  }

  /**
   * A table of solution prices indexed by [departure airport, arrival
   * airport].
   *
   * @return the Table of prices indexed by [departure airport, arrival
   *     airport].
   */
  public Table<String, String, SolutionPrice> getOriginsDestinationsMatrix() {
    return originsDestinationsMatrix;
  }

  /**
   * A table of solution prices indexed by [outbound date, return date].
   *
   * @return the Table of prices indexed by [outbound date, return date].
   */
  public Table<LocalDate, LocalDate, SolutionPrice> getOutboundReturnMatrix() {
    return outboundReturnMatrix;
  }

  /**
   * Returns the solution summary, with lowest and highest prices summarized.
   *
   * @return the solution summary.
   */
  public ResultSummary getResultSummary() {
    return resultSummary;
  }

  /**
   * Gets the number of solutions in this Result.
   * @return the number of solutions in this Result.
   */
  public int getSolutionCount() {
    // This is the size of the repeated solution list, a separate field from getNumSolutions().
    return proto.getSolutionCount();
  }

  /**
   * Returns the solution at the given index.
   *
   * @param index the index, between 0 and getSolutionCount() - 1 inclusive.
   * @return  the solution.
   */
  public ResultPb.Solution getSolution(int index) {
    return proto.getSolution(index);
  }

  /**
   * Gets the first solution in this Result.
   * @return the first solution in this Result.
   * @throws NoSuchElementException if there are no solutions in this Result;
   *     check hasError() or getSolutionCount().
   */
  public ResultPb.Solution getFirstSolution() {
    int count = getSolutionCount();
    // Checked here so an empty result throws NoSuchElementException rather than
    // IndexOutOfBoundsException.
    if (count == 0) {
      throw new NoSuchElementException();
    }
    return getSolution(0);
  }

  /**
   * Finds the index of a solution with the same ID as the given solution in
   * this Result.
   *
   * @param solution the solution to search for.
   * @return the index of a solution with the same ID, if found, or -1.
   */
  public int findIndexOfSolution(ResultPb.Solution solution) {
    String id = solution.getId();
    // A linear scan where the first match wins, so repeated IDs return the lowest index.
    for (int i = 0; i < proto.getSolutionCount(); ++i) {
      if (proto.getSolution(i).getId().equals(id)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Finds a solution in this Result by ID.
   *
   * @param solutionId The ID of the solution to search for in this Result.
   * @return The solution with that ID, if found, or null otherwise.
   */
  public @Nullable ResultPb.Solution findSolution(String solutionId) {
    // A linear scan where the first match wins. A null ID never matches, so the result is null.
    for (ResultPb.Solution solution : proto.getSolutionList()) {
      if (solution.getId().equals(solutionId)) {
        return solution;
      }
    }
    return null;
  }

  public List<ResultPb.Solution> getSolutionList() {
    return proto.getSolutionList();
  }
  
  public int getSliceCount() {
    return proto.getSliceCount();
  }

  /**
   * An index out of range throws IndexOutOfBoundsException. The same holds for getSegment and
   * getLeg.
   */
  public ResultPb.Slice getSlice(int index) {
    return proto.getSlice(index);
  }

  public List<ResultPb.Slice> getSliceList() {
    return proto.getSliceList();
  }

  public ResultPb.Segment getSegment(int index) {
    return proto.getSegment(index);
  }

  public ResultPb.Leg getLeg(int index) {
    return proto.getLeg(index);
  }

  public ResultPb.SolutionDetails getSolutionDetails() {
    return proto.getSolutionDetails();
  }

  public int getNumSolutions() {
    return proto.getNumSolutions();
  }

  public String getSolutionSetId() {
    return proto.getSolutionSetId();
  }
}
