/*
 * Round-trip search form that reshapes the shared search Parameters into a depart slice and a
 * return slice and switches them between fixed dates and flexible (calendar) dates.
 * convertParameters rebuilds the slices when arriving from another mode, reusing a return slice
 * remembered in onPause; onSaveInstanceState and onCreate carry that slice across recreation. The
 * flexible and fixed conversions move dates between the slices and CalendarParams, update the
 * form's labels and visibility, and record the new mode on searchContext.
 */
package com.evvitra.android.airshop.input;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.apps.onthefly.boombox.input.CalendarParams;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.SliceSpec;
import com.google.android.apps.onthefly.boombox.input.TimeRange;
import com.evvitra.android.airshop.R;

import java.util.List;

import javax.inject.Inject;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Round Trip Fragment
 */
public class RoundTripFragment extends BaseSearchFragment {

  /**
   * The superclass state is nested under this key inside the fragment's own bundle, so onCreate
   * must unwrap it with the same key before calling super.
   */
  private static final String SUPER_STATE = "SUPER";

  /**
   * The return slice is stored field by field under these keys in a nested bundle; every key
   * written in onSaveInstanceState is read back in onCreate.
   */
  private static final String SAVED_RETURN_SLICE = "savedReturnSlice";
  private static final String SLICE_DATE = "date";
  private static final String SLICE_DAYS_BEFORE = "daysBefore";
  private static final String SLICE_DAYS_AFTER = "daysAfter";
  private static final String SLICE_TIME_RANGE_START = "timeRangeStart";
  private static final String SLICE_TIME_RANGE_END = "timeRangeEnd";
  private static final String SLICE_TIME_RANGE_ARRIVAL = "timeRangeArrival";

  /**
   * Return slice from the last round-trip session, so switching to another mode and back restores
   * its date and time range; it stays null until onPause sees two or more slices or onCreate
   * restores one.
   */
  private SliceSpec savedReturnSlice;

  @Inject
  @Override
  public void setParameterSummarizer(ParameterSummarizer helper) {
    this.summarizer = helper;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(
        R.layout.fragment_search_roundtrip,
        null);
  }

  @Override
  public void onStart() {
    super.onStart();
    tracker.sendView("Round Trip");
  }

  @Override
  public void onPause() {
    super.onPause();
    Parameters parameters = searchContext.getParameters();

    // Remember the return slice so it can be restored when switching back
    List<SliceSpec> slices = parameters.getSlices();
    // One-way searches have a single slice, so only a second slice, the return leg, is remembered.
    if (slices.size() > 1) {
      savedReturnSlice = slices.get(1);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // A restored bundle holds the superclass state under SUPER_STATE rather than at its top level,
    // so super gets that inner bundle; on first creation null is passed through.
    if (savedInstanceState != null) {
      super.onCreate(savedInstanceState.getBundle(SUPER_STATE));
      if (savedInstanceState.containsKey(SAVED_RETURN_SLICE)) {
        Bundle sliceData = savedInstanceState.getBundle(SAVED_RETURN_SLICE);
        savedReturnSlice = new SliceSpec();
        savedReturnSlice.setDate((LocalDate) sliceData.getSerializable(SLICE_DATE));
        savedReturnSlice.setDaysBefore(sliceData.getInt(SLICE_DAYS_BEFORE));
        savedReturnSlice.setDaysAfter(sliceData.getInt(SLICE_DAYS_AFTER));
        savedReturnSlice.setTimeRange(
            new TimeRange(
                (LocalTime) sliceData.getSerializable(SLICE_TIME_RANGE_START),
                (LocalTime) sliceData.getSerializable(SLICE_TIME_RANGE_END),
                sliceData.getBoolean(SLICE_TIME_RANGE_ARRIVAL)));
      }
    } else {
      super.onCreate(savedInstanceState);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    Bundle superClassState = new Bundle();
    super.onSaveInstanceState(superClassState);

    // With no return slice there is no SAVED_RETURN_SLICE entry, which is why onCreate checks
    // containsKey.
    if (savedReturnSlice != null) {
      Bundle data = new Bundle();
      data.putSerializable(SLICE_DATE, savedReturnSlice.getDate());
      data.putInt(SLICE_DAYS_BEFORE, savedReturnSlice.getDaysBefore());
      data.putInt(SLICE_DAYS_AFTER, savedReturnSlice.getDaysAfter());
      data.putSerializable(SLICE_TIME_RANGE_START, savedReturnSlice.getTimeRange().getStart());
      data.putSerializable(SLICE_TIME_RANGE_END, savedReturnSlice.getTimeRange().getEnd());
      data.putBoolean(SLICE_TIME_RANGE_ARRIVAL, savedReturnSlice.getTimeRange().isArrivalTime());
      outState.putBundle(SAVED_RETURN_SLICE, data);
    }

    outState.putBundle(SUPER_STATE, superClassState);
  }

  /**
   * Set the parameters into round trip mode.
   */
  @Override
  protected void convertParameters(SearchMode currentSearchMode, Parameters parameters) {
    // Already round trip (fixed or calendar) leaves the slices untouched and only records the mode
    // again.
    if (currentSearchMode != SearchMode.ROUND_TRIP
        && currentSearchMode != SearchMode.ROUND_TRIP_CALENDAR) {
      // Change the mode to round trip
      List<SliceSpec> slices = parameters.getSlices();
      SliceSpec departSlice = null;
      SliceSpec returnSlice = null;
      if (!slices.isEmpty()) {
        departSlice = slices.get(0);
      }
      // A two-slice multi-city search whose second leg flies back to the first leg's origin is
      // kept as the return, e.g. A→B then B→A; A→B then B→C falls through to a saved or new return
      // slice.
      if (currentSearchMode == SearchMode.MULTI_CITY && slices.size() == 2
          && departSlice.getOrigins().equals(slices.get(1).getDestinations())) {
        returnSlice = slices.get(1);
      }

      // Start with a clean slate
      slices.clear();

      // Fill in any necessary blanks
      if (departSlice == null) {
        departSlice = new SliceSpec();
      }

      // A saved or new return slice is pointed back along the depart leg: origins become the
      // depart destinations and destinations become the depart origins; a new slice also takes the
      // depart time range.
      if (returnSlice == null) {
        if (savedReturnSlice != null) {
          returnSlice = savedReturnSlice;
        } else {
          returnSlice = new SliceSpec();
          returnSlice.setTimeRange(departSlice.getTimeRange());
        }
        returnSlice.setOrigins(departSlice.getDestinations());
        returnSlice.setDestinations(departSlice.getOrigins());
      }

      // clear out the return date if it's before the depart date.
      LocalDate departDate = departSlice.getDate();
      LocalDate returnDate = returnSlice.getDate();
      // Example: a depart date on the 10th with a return date on the 8th leaves the return date
      // null; if either date is missing the check is skipped.
      if ((departDate != null) && (returnDate != null) && (returnDate.isBefore(departDate))) {
        returnSlice.setDate(null);
      }

      // Finally add them back
      slices.add(departSlice);
      slices.add(returnSlice);

      // A calendar one-way search becomes a calendar round trip with a seven-day stay; every other
      // mode reaching this point becomes a plain round trip.
      switch (currentSearchMode) {
        case ONE_WAY:
          currentSearchMode = SearchMode.ROUND_TRIP;
          break;
        case ONE_WAY_CALENDAR:
          currentSearchMode = SearchMode.ROUND_TRIP_CALENDAR;

          // Use one week for round trip default
          parameters.getCalendarParams().setStayLength(7);
          break;
        case MULTI_CITY:
          currentSearchMode = SearchMode.ROUND_TRIP;
          break;
        default:
          currentSearchMode = SearchMode.ROUND_TRIP;
          break;
      }
    }
    searchContext.setSearchMode(currentSearchMode);
  }

  @Override
  protected void convertToFlexibleDates() {
    // Reads indexes 0 and 1, so it relies on the depart and return slices that convertParameters
    // leaves.
    Parameters parameters = getParameters();
    List<SliceSpec> slices = parameters.getSlices();
    SliceSpec departSlice = slices.get(0);
    SliceSpec returnSlice = slices.get(1);

    CalendarParams calendarParams = new CalendarParams();

    // Set the stay length to the number of days between the depart & return
    // dates if a return date is set, otherwise default to one week.
    calendarParams.setDepartureRangeDays(29);
    // Without a depart date the earliest departure stays unset; without a return date the stay
    // defaults to seven days instead of diffDays.
    if (departSlice.getDate() != null) {
      calendarParams.setEarliestDeparture(departSlice.getDate());
    }
    if (returnSlice.getDate() != null) {
      calendarParams.setStayLength(diffDays(departSlice, returnSlice));
    } else {
      calendarParams.setStayLength(7);
    }
    parameters.setCalendarParams(calendarParams);

    // Clear out the fixed dates after we have picked them up
    for (SliceSpec slice : slices) {
      slice.clearDate();
    }

    // Change UI components to reflect the new mode
    setDatesLabel("Depart between");
    setReturnDateVisibility(View.GONE);
    setDepartDateHint("Select date range");
    setLengthOfStayVisibility(View.VISIBLE);

    // Set the new search modes
    searchContext.setSearchMode(SearchMode.ROUND_TRIP_CALENDAR);
  }

  @Override
  protected void convertToFixedDates() {
    Parameters parameters = getParameters();
    List<SliceSpec> slices = parameters.getSlices();
    SliceSpec departSlice = slices.get(0);
    SliceSpec returnSlice = slices.get(1);

    CalendarParams calendarParams = getParameters().getCalendarParams();

    // Example: an earliest departure on the 1st with a maximum stay of 7 gives a depart date on
    // the 1st and a return date on the 8th; with no earliest departure the slices keep their
    // current dates. CalendarParams are dropped either way.
    if (calendarParams != null && calendarParams.getEarliestDeparture() != null) {
      // Use the earliest departure and the stay length to define the fixed dates
      departSlice.setDate(calendarParams.getEarliestDeparture());
      returnSlice.setDate(
          calendarParams.getEarliestDeparture().plusDays(calendarParams.getMaximumStayDays()));
    }
    parameters.setCalendarParams(null);

    // Change the UI to reflect the Fixed Dates Mode
    setDatesLabel("Dates");
    setReturnDateVisibility(View.VISIBLE);
    setDepartDateHint("Select depart date");
    setLengthOfStayVisibility(View.GONE);

    // Set the new search modes
    searchContext.setSearchMode(SearchMode.ROUND_TRIP);
  }
}
