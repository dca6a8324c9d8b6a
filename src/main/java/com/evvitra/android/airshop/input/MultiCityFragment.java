/*
 * Shows one row per slice of a multi-city search and keeps those rows in step with the slice list
 * in the host activity's SearchContext. Tapping a row's origin, destination, dates or times opens
 * a picker activity. The request code packs the picker kind, slice index and endpoint, and
 * onActivityResult unpacks it to write the picked value back into that slice. Adding or deleting a
 * flight changes the model first, then the rows; a deleted row fades and shrinks before it is
 * removed and the rows are resynced. initializeState runs on every resume; it carries
 * calendar-mode dates into slices, switches to multi-city mode and rebuilds the rows.
 */
package com.evvitra.android.airshop.input;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.apps.onthefly.boombox.input.CalendarParams;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.SliceSpec;
import com.google.android.apps.onthefly.boombox.input.TimeRange;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.activity.BaseFragment;
import com.evvitra.android.airshop.config.Bootstrap;
import com.evvitra.android.airshop.data.SelectedAirportDbAdapter.Endpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Multi-city search parameter entry.
 */
public class MultiCityFragment extends BaseFragment {

  private static final String TAG = Logging.createTag("MultiCityFragment");
  private static final boolean DEBUG = false;
  /**
   * Request kinds; createRequestCode shifts them into bits 4 and up, so each must stay below 4096.
   */
  private static final int REQUEST_SELECT_AIRPORT = 1;
  private static final int REQUEST_SELECT_DATE = 2;
  private static final int REQUEST_SELECT_TIME = 3;

  /**
   * Alpha and scale bounds used by disappear; 0 fully hides a row and 1 leaves it unchanged.
   */
  private static final float CLEAR = 0;
  private static final float OPAQUE = 1f;

  /**
   * One params instance is shared by every row, both new and reused, so every row fills the width
   * and wraps its content height.
   */
  private final LinearLayout.LayoutParams SLICE_LAYOUT_PARAMS =
      new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);

  /**
   * Set in onAttach by casting the activity; it owns the Parameters model that every method here
   * reads and writes.
   */
  private SearchContext searchContext;

  private ParameterSummarizer summarizer;
  private ViewGroup slicesContainer;
  private Button addFlightButton;
  // Rows that are animating out; they stay children until their animation ends.
  private final List<View> removingViews = Lists.newArrayList();

  /**
   * One listener serves every row: v is the row that was tapped and selected is the child view
   * inside it that was hit.
   */
  private SelectionListener listener = new SelectionListener() {

    @Override
    public void onSelection(View v, View selected) {
      // The slice index equals the row's position among the rows that are not animating out.
      int sliceIndex = ((MultiCitySliceView) v).getSliceIndex();
      int id = selected.getId();
      if (id == R.id.slice_delete) {
        MultiCitySliceView view = (MultiCitySliceView) v;
        // Clearing the listener makes the row's own click handler drop any further taps while the
        // row fades out.
        view.setListener(null);
        // The model loses the slice at once, but the view stays until the animation ends.
        // The remaining rows are renumbered at once to match the model.
        searchContext.getParameters().getSlices().remove(sliceIndex);
        removingViews.add(view);
        // Example: rows 0, 1, 2 with row 1 deleted; row 2 is renumbered to 1, which matches its
        // new position in the model list.
        int next = 0;
        for (int i = 0; i < slicesContainer.getChildCount(); i++) {
          View child = slicesContainer.getChildAt(i);
          if (!removingViews.contains(child)) {
            ((MultiCitySliceView) child).setSliceIndex(next++);
          }
        }
        // After 250 ms, disappear removes the row and calls syncSliceViews.
        disappear(slicesContainer, view, 250);
        searchContext.invalidateResults();
      } else if (id == R.id.origin) {
        startAirportSelection(sliceIndex, Endpoint.ORIGIN);
      } else if (id == R.id.destination) {
        startAirportSelection(sliceIndex, Endpoint.DESTINATION);
      } else if (id == R.id.dates) {
        startDateSelection(sliceIndex);
      } else if (id == R.id.times) {
        startTimeSelection(sliceIndex);
      }
    }
  };

  private View.OnClickListener addFlightClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      List<SliceSpec> slices = searchContext.getParameters().getSlices();
      // Capping at 8 slices keeps every slice index within the 3 bits that createRequestCode
      // accepts (0 to 7).
      if (slices.size() == 8) {
        new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.maximum_flights))
            .setIcon(R.drawable.ic_alert_stop)
            .setNeutralButton(getText(android.R.string.ok), null)
            .create().show();
      } else {
        SliceSpec addedSlice = new SliceSpec();
        slices.add(addedSlice);
        // With one slice more than there are rows, syncSliceViews appends a new row bound to the
        // new index.
        syncSliceViews();
        searchContext.invalidateResults();
      }
    }
  };

  /**
   * Collects the rows that are not animating out, sorts them by slice index and walks them in
   * order; each row first checks its own fields. Then a date earlier than the previous slice's
   * date adds an order message and marks that row. Returns true in every case, so callers must
   * look at toastMessages to find failures.
   */
  public boolean validate(List<String> toastMessages) {
    boolean ok = true;
    int count = slicesContainer.getChildCount();
    List<MultiCitySliceView> sliceViews =
        Lists.newArrayListWithCapacity(slicesContainer.getChildCount());
    for (int i = 0; i < count; i++) {
      View child = slicesContainer.getChildAt(i);
      if (!removingViews.contains(child)) {
        sliceViews.add((MultiCitySliceView) child);
      }
    }
    // Sorting by slice index makes the date comparison follow flight order, whatever order the
    // children are in.
    Collections.sort(sliceViews);
    Parameters parameters = searchContext.getParameters();
    List<SliceSpec> slices = parameters.getSlices();
    LocalDate previousDate = null;
    for (MultiCitySliceView view : sliceViews) {
      view.validate(toastMessages);
      SliceSpec sliceSpec = slices.get(view.getSliceIndex());
      LocalDate thisDate = sliceSpec.getDate();
      if (previousDate != null && thisDate != null && thisDate.isBefore(previousDate)) {
        toastMessages.add(getActivity().getString(R.string.validation_flight_order));
        view.flagDateError();
      }
      // This is also assigned when thisDate is null, so a dateless slice stops the check for the
      // next one. Example: day 5, no date, day 3 raises no order error.
      previousDate = thisDate;
    }
    return ok;
  }

  /**
   * Fades the row from opaque to clear while shrinking its height from full to zero (the x scale
   * stays at 1). When the animation ends, the row is removed, dropped from removingViews and the
   * rows are resynced.
   */
  private void disappear(final ViewGroup parent, final View target, long durationMillis) {
    AnimationSet set = new AnimationSet(true);
    Animation animation = new AlphaAnimation(OPAQUE, CLEAR);
    set.addAnimation(animation);
    animation = new ScaleAnimation(OPAQUE, OPAQUE, OPAQUE, CLEAR);
    set.addAnimation(animation);
    set.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
        // Ignored.
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
        // Ignored.
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Posting puts the removal after the current animation callback instead of changing the
        // children while the parent is still drawing.
        parent.post(new Runnable() {

          @Override
          public void run() {
            parent.removeView(target);
            removingViews.remove(target);
            syncSliceViews();
          }
        });
      }
    });
    set.setDuration(durationMillis);
    target.startAnimation(set);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment object survives activity recreation, so fields such as removingViews and
    // summarizer keep their values.
    setRetainInstance(true);
  }

  @Override
  public void onStart() {
    super.onStart();
    tracker.sendView("Multi City");
  }

  @Inject
  public void setParameterSummarizer(ParameterSummarizer summarizer) {
    this.summarizer = summarizer;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any result other than canceled is applied, and data is read without a null check.
    if (resultCode != Activity.RESULT_CANCELED) {
      searchContext.invalidateResults();
      // Example: airport origin for slice 2 gives code 21; 21>>4 is 1 (airport), (21>>1)&7 is 2,
      // and bit 0 is 1 (origin). Date and time codes carry bit 0 as 0, so they decode as
      // DESTINATION, which their branches ignore.
      int prefix = (requestCode >> 4) & 0xFFF;
      int sliceIndex = (requestCode >> 1) & 7;
      Endpoint endpoint;
      if ((requestCode & 1) == 1) {
        endpoint = Endpoint.ORIGIN;
      } else {
        endpoint = Endpoint.DESTINATION;
      }
      // The slice is looked up by index when the result arrives, so the model must still have that
      // index.
      SliceSpec slice = searchContext.getParameters().getSlices().get(sliceIndex);
      switch (prefix) {

        case REQUEST_SELECT_AIRPORT:
          ArrayList<String> selectedAirports = data.getStringArrayListExtra("airportList");
          if (endpoint == Endpoint.ORIGIN) {
            slice.setOrigins(selectedAirports);
          } else {
            slice.setDestinations(selectedAirports);
          }
          break;

        case REQUEST_SELECT_DATE:
          DatesParcel settings = data.getParcelableExtra("dateSettings");
          slice.setDate(settings.departDate);
          // The picker's day-before and day-after flags become a flexibility of 0 or 1 day on each
          // side.
          slice.setDaysBefore(settings.departDayBefore ? 1 : 0);
          slice.setDaysAfter(settings.departDayAfter ? 1 : 0);
          break;

        case REQUEST_SELECT_TIME:
          TimesParcel time = data.getParcelableExtra("timeSettings");
          // The third argument marks an arrival time, so it is the inverse of the picker's
          // departure flag.
          TimeRange range = new TimeRange(
              time.outboundSliceEarliest, time.outboundSliceLatest, !time.outboundIsDepartureTime);
          slice.setTimeRange(range);
          break;

        default:
      }
    }
  }

  /**
   * Layout: prefix in bits 4 and up, slice index in bits 1 to 3, origin flag in bit 0; a null
   * endpoint gives 0. The largest allowed code, 4095<<4 | 7<<1 | 1, is 65535, so codes fit in 16
   * bits.
   */
  private static int createRequestCode(int prefix, int sliceIndex, Endpoint endpoint) {
    Preconditions.checkArgument(prefix < (1 << 12));
    Preconditions.checkArgument(sliceIndex < (1 << 3));
    return prefix << 4
        | sliceIndex << 1
        | (endpoint == Endpoint.ORIGIN ? 1 : 0);
  }

  private void startAirportSelection(int sliceIndex, Endpoint endpoint) {
    Intent intent = new Intent(getActivity(), AirportSelection.class);
    intent.putExtra("select_endpoint", endpoint.name());
    intent.putExtra("suggest_type", Endpoint.ANY.name());
    startActivityForResult(intent, createRequestCode(REQUEST_SELECT_AIRPORT, sliceIndex, endpoint));
  }

  private void startDateSelection(int sliceIndex) {
    Intent intent = new Intent(getActivity(), DatesSelection.class);
    DatesParcel settings = new DatesParcel();
    List<SliceSpec> slices = searchContext.getParameters().getSlices();
    SliceSpec slice = slices.get(sliceIndex);
    settings.departDate = slice.getDate();
    // The slice's day counts become on/off flags; any count above 0 turns its flag on.
    if (slice.getDaysBefore() > 0) {
      settings.departDayBefore = true;
    }
    if (slice.getDaysAfter() > 0) {
      settings.departDayAfter = true;
    }

    // Enforce non-overlapping date ranges between multi-slices:
    // if a previous slice has a selected date,
    // (1) require that the earliest date selectable is the date selected for the previous slice
    // AND
    // (2) require that if the date previously selected for this slice is before the new earliest
    // selectable date, clear the date selected for this slice.
    if (sliceIndex > 0) {
      LocalDate previousSliceDate = null;
      int previousIndex = sliceIndex - 1;
      // Walks back past dateless slices to the nearest earlier slice that has a date. Example: for
      // slice 3, if slice 2 has no date and slice 1 does, slice 1's date becomes the floor. With
      // no dated slice before it, no floor is set.
      while (previousSliceDate == null && previousIndex >= 0) {
        SliceSpec previousSpec = slices.get(previousIndex);
        previousSliceDate = previousSpec.getDate();
        previousIndex--;
      }
      if (previousSliceDate != null) {
        settings.earliestSelectableDate = previousSliceDate;
        if (settings.departDate != null
            && settings.earliestSelectableDate.isAfter(settings.departDate)) {
          settings.departDate = null;
        }
      }
    }

    intent.putExtra("dateSettings", settings);
    startActivityForResult(intent, createRequestCode(REQUEST_SELECT_DATE, sliceIndex, null));
  }

  private void startTimeSelection(int sliceIndex) {
    Intent intent = new Intent(getActivity(), TimeSelection.class);
    List<SliceSpec> slices = searchContext.getParameters().getSlices();
    SliceSpec slice = slices.get(sliceIndex);
    TimeRange timeRange = slice.getTimeRange();
    // A slice with no time range opens the picker as DEPART_ANY.
    if (timeRange == null) {
      timeRange = TimeRange.DEPART_ANY;
    }
    TimesParcel settings = new TimesParcel();
    settings.outboundLabel =
        summarizer.shortSliceLabel(slice, /* sliceIndex= */ sliceIndex, /* linewrap= */ true);
    settings.outboundDates =
        summarizer.datesText(slice.getDate(), slice.getDaysBefore(), slice.getDaysAfter());
    settings.outboundIsDepartureTime = !timeRange.isArrivalTime();
    settings.outboundSliceEarliest = timeRange.getStart();
    settings.outboundSliceLatest = timeRange.getEnd();
    intent.putExtra("timeSettings", settings);
    startActivityForResult(intent, createRequestCode(REQUEST_SELECT_TIME, sliceIndex, null));
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host activity must implement SearchContext; otherwise this cast throws
    // ClassCastException.
    this.searchContext = (SearchContext) activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_search_multicity, null);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    slicesContainer = (ViewGroup) view.findViewById(R.id.multicity_slice_container);

    addFlightButton = (Button) view.findViewById(R.id.add_flight);
    addFlightButton.setOnClickListener(addFlightClickListener);
  }

  /**
   * Initialize user interface state. The caller should have just transitioned to this fragment. If
   * a previous trip type has been selected, we migrate state from that to multi-city search mode.
   */
  public void initializeState() {
    Parameters parameters = searchContext.getParameters();
    List<SliceSpec> slices = parameters.getSlices();
    SearchMode searchMode = searchContext.getSearchMode();

    // If coming from calendar mode, carry over the outbound date and, for round trips, the
    // return date derived from the minimum stay.
    if ((searchMode == SearchMode.ONE_WAY_CALENDAR) || (searchMode == SearchMode.ROUND_TRIP_CALENDAR)) {
      CalendarParams calendarParams = parameters.getCalendarParams();
      LocalDate outboundDate = calendarParams.getEarliestDeparture();
      if (outboundDate != null) {
        int stayLength = calendarParams.getMinimumStayDays();
        // Precondition: the slice list already has one slice, and two for round trips. Example:
        // earliest departure on day 10 with a minimum stay of 4 dates the second slice day 14.
        slices.get(0).setDate(outboundDate);
        if (searchMode == SearchMode.ROUND_TRIP_CALENDAR) {
          slices.get(1).setDate(outboundDate.plusDays(stayLength));
        }
      }
    }
    // No date or time filtering is shared between calendar and slice-based search modes.
    parameters.setCalendarParams(null);
    parameters.setWeekendParams(null);

    searchContext.setSearchMode(SearchMode.MULTI_CITY);
    syncSliceViews();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Running this on every resume also redraws the rows after a picker returns, so picked values
    // appear in the rows.
    initializeState();
  }

  /**
   * Rebinds existing children in order, creates rows for any extra slices and removes surplus
   * children from the end. Example: 3 children and 2 slices leave the first two rebound and the
   * third removed. Each row gets its index and its data, and its listener is reattached. The
   * delete button shows only when there are two or more slices, and old errors are cleared.
   */
  public void syncSliceViews() {
    Parameters parameters = searchContext.getParameters();
    List<SliceSpec> slices = parameters.getSlices();
    int slicesCount = slices.size();
    int existing = slicesContainer.getChildCount();
    boolean enableDeleteButton = slicesCount > 1;
    for (int i = 0; i < slicesCount; i++) {
      MultiCitySliceView view;
      if (existing > 0) {
        view = (MultiCitySliceView) slicesContainer.getChildAt(i);
        view.setLayoutParams(SLICE_LAYOUT_PARAMS);
        existing--;
      } else {
        view = new MultiCitySliceView(getActivity());
        Bootstrap.inject(getActivity(), view);
        view.setLayoutParams(SLICE_LAYOUT_PARAMS);
        slicesContainer.addView(view);
      }
      view.setSliceIndex(i);
      view.setDeleteEnabled(enableDeleteButton);
      view.updateFromParameters(parameters);
      view.setMoreOptionsEnabled(searchContext.isMoreOptionsEnabled());
      view.setListener(listener);
      view.clearErrors();
    }
    while (slicesContainer.getChildCount() > slicesCount) {
      slicesContainer.removeViewAt(slicesContainer.getChildCount() - 1);
    }
  }
}
