package com.google.android.apps.onthefly.boombox;

import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.Search;
import com.google.android.apps.onthefly.boombox.input.SegmentSpec;
import com.google.android.apps.onthefly.boombox.input.SliceSpec;
import com.google.android.apps.onthefly.boombox.input.Summarize;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Cabin;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.Set;

/**
 * Class used to construct Boombox searches
 */
public class SearchBuilder {

  /**
   * Calendar and weekend searches share this cap on solutions fetched before summarizing.
   */
  private static final int CALENDAR_MAX_SOLUTIONS = 200;
  /**
   * Used only when no single carrier was scheduled but multi-carrier solutions apply.
   */
  private static final int LFS_MULTICARRIER_SOLUTIONS = 200;

  // Total solution budget for a low fare search, shared among the
  // scheduled carriers.
  private static final int LFS_MAX_ONLINE_SOLUTIONS = 1000;

  private static final int SCHEDULE_MAX_SOLUTIONS = 500;

  private static final boolean DEBUG = false;

  /**
   * True if the slice allows flexible dates on either side, i.e. a count above zero.
   */
  private static Predicate<SliceSpec> hasDayBeforeOrDayAfter = new Predicate<SliceSpec>() {
    @Override
    public boolean apply(SliceSpec slice) {
      return slice.getDaysBefore() > 0 || slice.getDaysAfter() > 0;
    }
  };

  /**
   * True if either end of the slice lists more than one airport.
   */
  private static Predicate<SliceSpec> hasMultipleAirports = new Predicate<SliceSpec>() {
    @Override
    public boolean apply(SliceSpec slice) {
      return slice.getOrigins().size() > 1 || slice.getDestinations().size() > 1;
    }
  };

  public SearchBuilder() {
  }

  /**
   * Create a new search for calendar parameters. This search enqueues a calendar
   * summarization of the top 200 prices.
   *
   * @param params specification of all parameters to use for this search
   * @return the new calendar search
   */
  public Search createCalendarSearch(Parameters params) {
    Preconditions.checkArgument(params.getCalendarParams() != null,
        "Calendar search must contain CalendarParams");

    Search search = new Search();
    search.setType(Search.Type.calendarSearch);
    search.addSummarizers(Summarizer.resultSummary);

    // Choose auxiliary summarizers appropriate to the calendar type.
    if (params.getSlices().size() == 1) {
      // Exactly one slice gets the one-way calendar; two or more slices all get the round-trip
      // one.
      search.addSummarizers(Summarizer.calendarDaysOneWay);
    } else {
      search.addSummarizers(Summarizer.calendarDaysRoundTrip);
    }

    // Copy search parameters so we can alter them
    // for the calendar search.
    Parameters calendarParams = params.clone();

    // If no sales city is set, set it to match the origin
    if (Strings.isNullOrEmpty(params.getSalesCity())) {
      // With no sales city, params needs at least one slice with one origin, or get(0) throws
      // IndexOutOfBoundsException.
      calendarParams.setSalesCity(params.getSlices().get(0).getOrigins().get(0));
    }

    // Set the number of solutions to get before summarizing.
    // This is the number of prices used in the calendar.
    calendarParams.setNumSolutions(CALENDAR_MAX_SOLUTIONS);

    // Set the calendar search parameters as the only ones to use in this search.
    search.setParameters(calendarParams);

    // Clear all the dates from the slices since they're not needed any more.
    for (SliceSpec slice : calendarParams.getSlices()) {
      slice.clearDate();
    }

    return search;
  }


  /**
   * Creates a new weekend calendar search. This search enqueues a weekend
   * summarization of the top 200 prices.
   *
   * @return the new weekend search
   */
  public Search createWeekendSearch(Parameters params) {
    Preconditions.checkArgument(params.getWeekendParams() != null,
        "Weekend search must contain WeekendParams");

    Search search = new Search();
    search.setType(Search.Type.weekendSearch);
    // Unlike the calendar and schedule searches, no sales city default is applied here.
    search.addSummarizers(Summarizer.dayGroups);

    // Copy search parameters so we can alter them
    // for the weekend search.
    Parameters calendarParams = params.clone();

    // Set the number of solutions to get before summarizing.
    // This is the number of prices used in the weekend summarizer.
    calendarParams.setNumSolutions(CALENDAR_MAX_SOLUTIONS);

    // Set the weekend search parameters as the only ones to use in this search.
    search.setParameters(calendarParams);

    // Clear all the dates from the slices since they're not needed any more.
    for (SliceSpec slice : calendarParams.getSlices()) {
      slice.clearDate();
    }

    return search;
  }

  /**
   * Create a new search for schedule parameters. This search enqueues a schedule
   * summarization of the top 500 prices.
   *
   * @param params specification of all parameters to use for this search
   * @return the new schedule search
   */
  public Search createScheduleSearch(Parameters params) {

    Search search = new Search();
    search.setType(Search.Type.schedSearch);
    search.addSummarizers(Summarizer.resultSummary, Summarizer.carrierStopsSchedMatrix);

    // Copy search parameters so we can alter them
    // for the schedule search.
    Parameters scheduleParams = params.clone();

    // Set the number of solutions to get before summarizing.
    // This is the number of prices used in the schedule.
    scheduleParams.setNumSolutions(SCHEDULE_MAX_SOLUTIONS);


   // If no sales city is set, set it to match the origin
    if (Strings.isNullOrEmpty(scheduleParams.getSalesCity())) {
      // With no sales city, at least one slice with one origin is required, or get(0) throws.
      scheduleParams.setSalesCity(scheduleParams.getSlices().get(0).getOrigins().get(0));
    }

    // Set the schedule search parameters as the only ones to use in this search.
    search.setParameters(scheduleParams);

    return search;
  }


  /**
   * Create a low fare search using parameters from the last
   * schedule search.
   *
   * @param scheduleSearchResult previous schedule search result from which
   *    schedule data will be extracted to create the LFS
   * @param params parameters to use to create the LFS
   * @return the new low fare search
   * @throws IllegalStateException if the schedule result has no schedule summary data
   */
  public Search createLowFareSearch(Result scheduleSearchResult,
      Parameters params) {

    // Check for valid schedule data.
    Table<String,Integer,Integer> carrierStopsScheduleTable = scheduleSearchResult
        .getCarrierStopsSchedMatrix();
    if (carrierStopsScheduleTable == null) {
      throw new IllegalStateException("No schedule summary data in context");
    }

    Search search = new Search();
    // The low fare search runs in the schedule search's session.
    search.setSessionId(scheduleSearchResult.getSessionId());
    search.setType(Search.Type.byCarrierSearch);
    search.addSummarizers(Summarizer.resultSummary, Summarizer.carrierStopsMatrix);

    // Add summarizers for special cases.
    if (params.getSlices().size() <= 2) {
      // These matrices are added only for searches of one or two slices.
      if (! Collections2.filter(params.getSlices(), hasDayBeforeOrDayAfter).isEmpty()) {
        search.addSummarizers(Summarizer.outboundReturnMatrix);
      }
      if (! Collections2.filter(params.getSlices(), hasMultipleAirports).isEmpty()) {
        search.addSummarizers(Summarizer.originsDestinationsMatrix);
      }
    }

    // Handle single carriers separately from the multi-carrier "*" entry.
    Set<String> schedCarriers = Sets.newHashSet(carrierStopsScheduleTable.rowKeySet());
    // remove reports whether "*" was present, while keeping it out of the per-carrier set and the
    // budget split.
    boolean multiCarrierSolutions = schedCarriers.remove("*");

    // Copy search parameters so we can alter them for the
    // low fare search.
    Parameters lfsParams = params.clone();
    
    // Clear session-persisted values.
    clearSessionPersistedValues(lfsParams);

    // Set the carriers to search. At a minimum, this is the
    // summary carriers from the last schedule search. We also
    // add the "*" carrier if multi-carrier search is enabled
    // and either of these conditions holds:
    //    * slice count > 1
    //    * max stop count != 0
    // Finally, the summary carriers are set to the same as those
    // for search, and stop counts are added to summary from the
    // schedule data.
    lfsParams.setCarriers(schedCarriers);
    lfsParams.setCarriersForSummary(schedCarriers);
    // This reads the caller's params, not lfsParams, because the clearing above already reset
    // allowMultiCarrier and maxStopCount on the copy.
    if (params.isAllowMultiCarrier() && (params.getSlices().size() > 1
        || params.getMaxStopCount() != null && params.getMaxStopCount() != 0)) {
      lfsParams.addCarrier("*");
      lfsParams.addCarrierForSummary("*");
      multiCarrierSolutions = true;
    }

    // Stop-count summaries come only from the schedule table's columns, replacing any copied from
    // params.
    lfsParams.clearSummaryByStopCount();
    for (Integer count : carrierStopsScheduleTable.columnKeySet()) {
      lfsParams.addSummaryByStopCount(count);
    }

    // Split the solution budget among the scheduled carriers.
    int numSolutions = 0;
    if (schedCarriers.size() > 0) {
      // Integer division drops the remainder: 3 carriers get 1000 / 3 = 333 each.
      numSolutions = LFS_MAX_ONLINE_SOLUTIONS / schedCarriers.size();
    } else if (multiCarrierSolutions) {
      numSolutions = LFS_MULTICARRIER_SOLUTIONS;
    }
    // This is 0 when no carrier was scheduled and multi-carrier solutions do not apply.
    lfsParams.setNumSolutions(numSolutions);

    search.setParameters(lfsParams);
    return search;
  }


  /**
   * Create a search for the specified solution of the given solution set.
   * The search is expected to return a solutionDetails summary.
   *
   * @return the new solution details search
   */
  public Search createSolutionDetailsSearch(String sessionId, String solutionSetId,
      String solutionId) {

    Search search = new Search();

    // A null sessionId throws NullPointerException here.
    search.setSessionId(Preconditions.checkNotNull(sessionId));
    search.setType(Search.Type.fareDetailsSearch);
    search.addSummarizers(Summarizer.solutionDetails);

    // Add a new parameters with one solutionId, clearing any session parameters.
    Parameters params = new Parameters();
    clearSessionPersistedValues(params);
    params.setSolution(solutionSetId, solutionId);
    search.setParameters(params);

    return search;
  }

  public Search createItineraryRepriceSearch(Parameters parameters, Result result) {
    Search search = new Search();
    search.setType(Search.Type.itinRepriceSearch);
    search.addSummarizers(Summarizer.solutionDetails, Summarizer.solutionList);

    // Add a new parameters copying the relevant values of the original parameters.
    Parameters params = new Parameters();
    params.setAllowMultiCarrier(parameters.isAllowMultiCarrier());
    params.setCabin(parameters.getCabin());
    params.setChangeOfAirport(parameters.isAllowChangeOfAirport());
    params.setCheckAvailability(parameters.isCheckAvailability());
    params.setDisplayCurrency(parameters.getDisplayCurrency());
    params.setMaxStopCount(parameters.getMaxStopCount());
    params.setNumSolutions(1);
    params.setPassengers(parameters.getPassengers());
    params.setSalesCity(parameters.getSalesCity());

    // Only the first solution of result is repriced.
    ResultPb.Solution origSolution = result.getFirstSolution();

    // Create a new set of slices from the original solution for this search.
    for (ResultPb.Slice slice : ResultProtoUtils.slices(result, origSolution)) {
      SliceSpec newSlice = new SliceSpec();
      // The date is the departure's local date in its stored offset, not in the device zone.
      newSlice.setDate(ResultProtoUtils
          .protoToDateTime(slice.getDeparture())
          .toLocalDate());
      newSlice.setOrigins(slice.getOrigin());
      newSlice.setDestinations(slice.getDestination());

      for (ResultPb.Segment segment : ResultProtoUtils.segments(result, slice)) {
        SegmentSpec newSegment = new SegmentSpec();
        // Segments with no cabins fall back to COACH. The proto name must also be a common Cabin
        // constant, or valueOf throws.
        newSegment.setCabin(Cabin.valueOf(
            Iterables.getFirst(segment.getCabinList(), ResultPb.Cabin.COACH).name()));
        newSegment.setCarrierCode(segment.getCarrier());
        Iterable<ResultPb.Leg> legs = ResultProtoUtils.legs(result, segment);
        ResultPb.Leg firstLeg = Iterables.getFirst(legs, null);
        // A segment with no legs makes getLast throw NoSuchElementException.
        ResultPb.Leg lastLeg = Iterables.getLast(legs);
        newSegment.setDepartTime(ResultProtoUtils.protoToDateTime(firstLeg.getDeparture()));
        newSegment.setOrigin(firstLeg.getOrigin());
        newSegment.setDestination(lastLeg.getDestination());
        // The flight string starts with the two-character carrier code.
        newSegment.setFlightNumber(Integer.parseInt(firstLeg.getFlight().substring(2)));

        newSlice.addSegmentSpec(newSegment);
      }

      params.addSlice(newSlice);
    }
    search.setParameters(params);

    search.addSummarizers(Summarizer.solutionList, Summarizer.resultSummary,
        Summarizer.solutionDetails);

    return search;

  }

  /**
   * Create a summarize command that invokes the solution list summarizer
   * on the solution list represented in the specified result.
   * @param result the result whose session and solution set are summarized
   * @return the new summarize command
   */
  public Summarize createSolutionListSummarize(Result result) {
    Summarize summarize = new Summarize();

    summarize.setSessionId(result.getSessionId());
    summarize.setSolutionSetId(result.getSolutionSetId());
    summarize.addSummarizers(Summarizer.solutionList);

    return summarize;
  }

  /**
   * Clears session persisted values, including the origins, destinations and
   * time range of every slice.
   */
  private void clearSessionPersistedValues(Parameters p) {
    p.clearPassengers();
    p.setMaxStopCount(null);
    p.setCabin(null);
    p.setDisplayCurrency(null);
    p.setSalesCity(null);
    p.clearAllowMultiCarrier();
    p.clearCheckAvailability();
    p.clearAllowChangeOfAirport();

    // Slices are kept; only their origins, destinations and time ranges are cleared, and other
    // slice fields stay as they are.
    for (SliceSpec slice : p.getSlices()) {
      slice.clearOrigins();
      slice.clearDestinations();
      slice.clearTimeRange();
    }
  }
}
