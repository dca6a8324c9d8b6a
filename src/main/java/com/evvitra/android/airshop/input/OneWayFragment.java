/*
 * One-way search form built on the shared search parameters. It turns parameters coming from
 * another mode into a single-slice one-way search, and switches between a fixed departure date and
 * a flexible calendar range. Each conversion rewrites the shared Parameters, updates the date
 * label and hint, and records the new SearchMode on searchContext.
 */
package com.evvitra.android.airshop.input;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.apps.onthefly.boombox.input.CalendarParams;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.SliceSpec;
import com.evvitra.android.airshop.R;

import java.util.List;

public class OneWayFragment extends BaseSearchFragment {

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_search_oneway, null);
  }

  @Override
  public void onStart() {
    super.onStart();
    tracker.sendView("One Way");
  }

  @Override
  protected void convertParameters(SearchMode currentSearchMode,
      Parameters parameters) {
    // Only modes other than the two one-way ones are converted: slices are trimmed or padded to
    // exactly one, round trip and multi-city map to their one-way form, and any other mode passes
    // through unchanged.
    if (!(currentSearchMode == SearchMode.ONE_WAY) &&
        !(currentSearchMode == SearchMode.ONE_WAY_CALENDAR)) {
      List<SliceSpec> slices = parameters.getSlices();
      if (slices.isEmpty()) {
        slices.add(new SliceSpec());
      }
      while (slices.size() > 1) {
        slices.remove(slices.size() - 1);
      }
      switch (currentSearchMode) {
      case ROUND_TRIP:
        currentSearchMode = SearchMode.ONE_WAY;
        break;
      case ROUND_TRIP_CALENDAR:
        currentSearchMode = SearchMode.ONE_WAY_CALENDAR;
        break;
      case MULTI_CITY:
        currentSearchMode = SearchMode.ONE_WAY;
        break;
      }
    }
    searchContext.setSearchMode(currentSearchMode);
  }

  @Override
  protected void convertToFlexibleDates() {
    Parameters parameters = getParameters();
    // Expects at least one slice. A fixed date becomes the start of a 29-day departure range and
    // is cleared; the 7-day stay is set even when there was no date.
    SliceSpec slice = parameters.getSlices().get(0);

    CalendarParams calendarParams = new CalendarParams();
    if (slice.getDate() != null) {
      calendarParams.setEarliestDeparture(slice.getDate());
      calendarParams.setDepartureRangeDays(29);
      slice.clearDate();
    }
    calendarParams.setStayLength(7);
    parameters.setCalendarParams(calendarParams);
    setDatesLabel("Depart between");
    setDepartDateHint("Select date range");
    searchContext.setSearchMode(SearchMode.ONE_WAY_CALENDAR);
  }

  @Override
  protected void convertToFixedDates() {
    Parameters parameters = getParameters();
    // The earliest departure, if any, becomes the fixed date, and the calendar parameters are
    // dropped either way.
    SliceSpec slice = parameters.getSlices().get(0);
    CalendarParams calendarParams = parameters.getCalendarParams();
    if (calendarParams != null &&
        (calendarParams.getEarliestDeparture() != null)) {
      slice.setDate(calendarParams.getEarliestDeparture());
    }
    parameters.setCalendarParams(null);
    setDatesLabel("Date");
    setDepartDateHint("Select depart date");
    searchContext.setSearchMode(SearchMode.ONE_WAY);
  }
}
