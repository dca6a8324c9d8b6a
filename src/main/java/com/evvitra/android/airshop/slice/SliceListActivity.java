/*
 * Displays the candidate flights for the next slice the user must pick, pairing each distinct
 * slice with the cheapest solution that uses it. onStart asks the search service for a standard
 * search, and three subscriber methods store its events; each event calls updateDisplay, which
 * moves through schedule, lowest-fare and solution-list stages in that order and runs each stage
 * once, whatever order the events arrive in. Picking a group appends that slice's id to the
 * selected list and opens either another slice list or the itinerary. Expanded group, scroll
 * position and list state are saved and restored across recreation.
 */
package com.evvitra.android.airshop.slice;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.data.Carrier;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.SliceSpec;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.SegmentControl;
import com.evvitra.android.airshop.TextUtils;
import com.evvitra.android.airshop.activity.BaseExpandableListActivity;
import com.evvitra.android.airshop.input.ParameterSummarizer;
import com.evvitra.android.airshop.input.SearchMode;
import com.evvitra.android.airshop.results.SolutionFilters;
import com.evvitra.android.airshop.review.ItineraryActivity;
import com.evvitra.android.airshop.service.BoomboxService;
import com.evvitra.android.airshop.service.SearchTypes;
import com.evvitra.android.airshop.slice.order.CarrierOrder;
import com.evvitra.android.airshop.slice.order.PricePerMileOrder;
import com.evvitra.android.airshop.slice.order.SliceArrivalTimeOrder;
import com.evvitra.android.airshop.slice.order.SliceDepartureTimeOrder;
import com.evvitra.android.airshop.slice.order.SliceDurationOrder;
import com.evvitra.android.airshop.slice.order.SliceStopsOrder;
import com.evvitra.android.airshop.slice.order.SolutionPriceOrder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Slice list shows user a list of candidate slices to choose from.  Each slice is paired with the
 * cheapest solution for display.
 */
public class SliceListActivity extends BaseExpandableListActivity {

  private static final boolean DEBUG = false;

  private static final String TAG = Logging.createTag("SliceListActivity");

  /**
   * Bundle keys for the list scroll position, the pixel offset of the first visible row, the
   * single expanded group and the list's own saved state.
   */
  private static final String ITEM_POSITION_KEY = "itemPosition";
  private static final String LIST_POSITION_KEY = "listPosition";
  private static final String EXPANDED_GROUP_KEY = "expandedGroup";
  private static final String LIST_STATE_KEY = "listState";


  /** Unique ids of the slices the user has already selected in previous steps. */
  public static final String EXTRA_SELECTED_SLICES = "selectedSlices";

  public static final String EXTRA_SOLUTION = "solution";

  /** {@link SolutionFilters.SolutionFilterSpec} applied by the user to their search. */
  public static final String EXTRA_SOLUTION_FILTER = "solutionFilter";

  /**
   * Set by injection before onCreate uses the views; updateDisplay and setupTitle depend on these
   * being non-null.
   */
  private ParameterSummarizer summarizer;
  private SliceListView listView;
  private SliceListAdapter sliceListAdapter;

  private Parameters parameters;

  @Inject
  public void setParameterSummarizer(ParameterSummarizer summarizer) {
    this.summarizer = summarizer;
  }

  /**
   * Hands the adapter the groupExpander callback so that expand and checked-state queries from
   * rows go back to this activity's list view.
   */
  @Inject
  public void setSliceListAdapter(SliceListAdapter sliceListAdapter) {
    this.sliceListAdapter = sliceListAdapter;
    sliceListAdapter.setGroupExpander(groupExpander);
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setContentView(R.layout.slice_list);
    // The cast requires the slice_list layout to supply a SliceListView as its expandable list.
    listView = (SliceListView)getExpandableListView();

    // Extras carry the user's filter and the slices selected in previous steps
    final Intent intent = getIntent();
    // With no filter extra, filterSpec stays null and the list shows every flight; with no
    // selected-slices extra, the empty default makes this the first slice.
    if (intent.hasExtra(EXTRA_SOLUTION_FILTER)) {
      filterSpec = intent.getParcelableExtra(EXTRA_SOLUTION_FILTER);
    }
    if (intent.hasExtra(EXTRA_SELECTED_SLICES)) {
      selectedSlices = getIntent().getIntegerArrayListExtra(EXTRA_SELECTED_SLICES);
    }

    final ToggleButton warningLegendExpand = (ToggleButton)findViewById(R.id.warning_legend_expand);
    final View warningLegend = (View)findViewById(R.id.warning_legend);

    // The legend toggle may be absent from the layout, so the listener is attached only when the
    // view is found.
    if (warningLegendExpand != null) {
      warningLegendExpand.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
          if (checked) {
            fadeIn(warningLegend);
          } else {
            fadeOut(warningLegend);
          }
        }
      });
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Start the standard search; results arrive through the subscribers below
    final Intent startSearch = new Intent(this, BoomboxService.class);
    startSearch.setAction("standardSearch");
    startService(startSearch);
  }

  private SearchTypes.ScheduleSearch scheduleSearch;
  private SearchTypes.LowestFareResult lowestFareResult;
  private SearchTypes.SolutionListResult solutionListResult;

  @Subscribe
  public void onScheduleSearch(SearchTypes.ScheduleSearch ss) {
    this.scheduleSearch = ss;
    // Parameters are stored here as well as in updateDisplay so that changeSort and the click
    // handler can read the cabin and slice count.
    parameters = ss.getParameters();
    updateDisplay();
  }

  @Subscribe
  public void onLowestFareResult(SearchTypes.LowestFareResult r) {
    this.lowestFareResult = r;
    updateDisplay();
  }

  @Subscribe
  public void onSolutionListResult(SearchTypes.SolutionListResult solutionListResult) {
    this.solutionListResult = solutionListResult;
    updateDisplay();
  }

  private boolean processedSchedSearch = false;
  private boolean processedLowestFareResult = false;
  private boolean processedSolutionListResult = false;

  private Map<String, Carrier> carriers;

  private boolean displayingPricePerMile;

  private Ordering<ResultPb.Solution> solutionPriceOrder;


  /**
   * Staged rendering: the schedule stage sets the price ordering and title, the lowest-fare stage
   * stores carriers and the price legend, and the solution-list stage builds the list. Each stage
   * returns early until its event has arrived, so the solution list is never filtered before
   * solutionPriceOrder exists, and carriers are set before the airline sort needs them.
   */
  private void updateDisplay() {
    if (scheduleSearch == null) {
      return;
    }

    if (!processedSchedSearch) {
      this.parameters = scheduleSearch.getParameters();
      // filterSolutions uses this ordering to pick the cheapest solution per slice, so it must be
      // built before the solution-list stage.
      this.solutionPriceOrder = new SolutionPriceOrder(scheduleSearch.getParameters().getCabin());
      setupTitle();
      processedSchedSearch = true;
    }
    if (lowestFareResult == null) {
      return;
    }
    if (!processedLowestFareResult) {
      this.carriers = lowestFareResult.getResult().getCarriers();

      final TextView priceInfoText = (TextView)findViewById(R.id.price_info_text);
      TextUtils.updatePriceLegendText(parameters, priceInfoText, lowestFareResult.getResult().getResultSummary());

      processedLowestFareResult = true;
    }

    if (solutionListResult == null) {
      return;
    }
    // The list is built only once; later solution-list events are ignored while this activity
    // lives.
    if (processedSolutionListResult) {
      return;
    }

    final Result result = solutionListResult.getResult();
    // The number of slices already chosen equals the index of the slice being chosen now, for
    // example 1 when picking the return flight of a round trip.
    final int sliceIndex = selectedSlices.size();

    // Get the user filters if available
    if (filterSpec != null) {
      // The filter is rebuilt against the current result because a spec carried between activities
      // holds only the user's settings.
      solutionFilter = filterSpec.createFilter(result);
    }

    // This call also refreshes departureDates and the airport lists, so it must run before
    // datesText reads departureDates below.
    final List<ResultPb.Solution> cheapest = filterSolutions(result, solutionFilter, selectedSlices);

    sliceListAdapter.setMetadata(result.getCarriers(), result.getAircrafts(), parameters.getCabin());

    final int nextSlice = selectedSlices.size();
    sliceListAdapter.setItems(parameters, result, nextSlice, cheapest);

    final TextView datesSummaryView = (TextView)findViewById(R.id.slice_dates);
    final TextView filterSummaryView = (TextView)findViewById(R.id.slice_filter);
    String summary = solutionFilter == null
        ? "All flights"
        : solutionFilter.toString();

    // If the slices have a date filter applied to them they no longer display the date range.
    boolean displayDateInfo = true;
    // A date filter on the slice being chosen already fixes its dates: the departure-date key
    // hides the range on slice 0 and the return-date key on slice 1.
    if (solutionFilter != null) {
      final SolutionFilters.SolutionFilterSpec filterSpec = solutionFilter.toSpec();
      if ((sliceIndex == 0) && (filterSpec.getKeys().contains(SolutionFilters.FilterKey.DEPARTURE_DATE))) {
        displayDateInfo = false;
      }
      if ((sliceIndex == 1) && (filterSpec.getKeys().contains(SolutionFilters.FilterKey.RETURN_DATE))) {
        displayDateInfo = false;
      }
    }

    final String dateSummary;
    if (displayDateInfo) {
      dateSummary = summarizer.datesText(departureDates);
    } else {
      dateSummary = "";
    }

    final SegmentControl sortSegment = (SegmentControl)findViewById(R.id.slice_list_sort);
    // Either restore the last known position, or default to sorting by cheapest options
    if (sortSegment.hasSelection()) {
      changeSort(result, carriers, nextSlice, sortSegment.getSelectedPosition());
    } else {
      sortSegment.setSelection(DEFAULT_SORT_OPTION);
    }

    // The listeners capture this result, carriers and slice index, so they keep sorting the list
    // built in this pass.
    sortSegment.setSelectionChangeListener(new SegmentControl.SelectionChangeListener() {
      @Override
      public void choiceChanged(View v, int position, boolean selected) {
        if (selected) {
          changeSort(result, carriers, nextSlice, position);
        }
      }
    });
    sortSegment.setLongClickListener(new SegmentControl.LongClickListener() {
      @Override
      public void longClicked(View v, int index, boolean currentSelected) {
        // Long-pressing the price segment (index 1) switches between total price and price per
        // mile; the span scales all 8 characters of "Per Mile" to 85% size.
        if (index == 1) {
          final Button priceButton = (Button)findViewById(R.id.segment_button_price);
          displayingPricePerMile = !displayingPricePerMile;
          if (displayingPricePerMile) {
            SpannableString text = SpannableString.valueOf("Per Mile");
            text.setSpan(new RelativeSizeSpan(0.85f), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            priceButton.setText(text);
          } else {
            priceButton.setText("Price");
          }
          sliceListAdapter.setShowPricePerMile(displayingPricePerMile);
          // Only when price is the active sort does the ordering need rebuilding; otherwise the
          // rows just redraw with the other price figure.
          if (currentSelected) {
            changeSort(result, carriers, nextSlice, index);
          } else {
            sliceListAdapter.notifyDataSetChanged();
          }
        }
      }
    });

    setListAdapter(sliceListAdapter);

    setupSliceList(result);

    datesSummaryView.setText(dateSummary);
    filterSummaryView.setText(summary);

    // Restore state back to list, if applicable
    if (listState!=null) {
      listView .onRestoreInstanceState(listState);
      listView.setSelectionFromTop(listPosition, itemPosition);
      listState = null;

      if (expandedGroupPosition != -1
          && !listView.isItemChecked(listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(expandedGroupPosition)))) {
        listView.collapseGroup(expandedGroupPosition);
      }
    }

    processedSolutionListResult = true;
  }

  /**
   * The subtitle describes the slice at the index equal to the number already chosen; in
   * round-trip mode, index 0 is outbound and any later index is the return.
   */
  private void setupTitle() {
    final int sliceIndex = this.selectedSlices.size();
    final List<SliceSpec> slices = this.parameters.getSlices();
    final SliceSpec slice = slices.get(sliceIndex);

    final ActionBar actionBar = getSupportActionBar();

    final SearchMode searchMode = SearchMode.fromParameters(parameters);
    switch (searchMode) {
    case MULTI_CITY:
      actionBar.setTitle("Select Flight " + (sliceIndex + 1));
      break;
    case ROUND_TRIP:
      if (sliceIndex == 0) {
        actionBar.setTitle("Select Outbound Flight");
      } else {
        actionBar.setTitle("Select Return Flight");
      }
      break;
    case ONE_WAY:
      actionBar.setTitle("Select Flight");
      break;
    }

    actionBar.setSubtitle(summarizer.shortSliceLabel(slice, sliceIndex, true));
  }


  /**
   * Maps a sort segment position to an ordering for the slice at nextSlice. The price case picks
   * per-mile or total price from displayingPricePerMile, and the airline case uses the carriers
   * stored by the lowest-fare stage.
   */
  private void changeSort(Result result, Map<String, Carrier> carriers, int nextSlice,
                            int position) {
    Ordering<ResultPb.Solution> order = null;
    switch (position) {
    case SORT_OPTION_AIRLINE:
      order = new CarrierOrder(result, carriers, nextSlice);
      break;
    case SORT_OPTION_PRICE:
      if (displayingPricePerMile) {
        order = new PricePerMileOrder(parameters.getCabin(), result);
      } else {
        order = new SolutionPriceOrder(parameters.getCabin());
      }
      break;
    case SORT_OPTION_DEPARTURE:
      order = new SliceDepartureTimeOrder(result, nextSlice);
      break;
    case SORT_OPTION_STOPS:
      order = new SliceStopsOrder(result, nextSlice);
      break;
    case SORT_OPTION_ARRIVAL:
      order = new SliceArrivalTimeOrder(result, nextSlice);
      break;
    case SORT_OPTION_DURATION:
      order = new SliceDurationOrder(result, nextSlice);
      break;
    }

    // Unknown sort options leave the current ordering unchanged
    if (order != null) {
      sliceListAdapter.setOrdering(order);
    }
  }

  /**
   * Clicking a group checks it, unchecks the previous item and collapses any other expanded group.
   * It then appends the unique id of this solution's slice at the current index to a copy of
   * selectedSlices. Returning true consumes the click, so expansion happens only through
   * groupExpander.
   */
  public void setupSliceList (final Result result) {
    listView.setGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(final ExpandableListView parent, final View expandableView, final int groupPos, long id) {
        if (listView.getCheckedItemPosition()!=-1) {
          listView.setItemChecked(listView.getCheckedItemPosition(), false);
        }
        listView.setItemChecked(listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPos)), true);

        // Close the prior group if its different than the current group
        if ((expandedGroupPosition != -1) && (expandedGroupPosition != groupPos)) {
          listView.collapseGroup(expandedGroupPosition);
          expandedGroupPosition = -1;
        }

        final ResultPb.Solution solution = sliceListAdapter.getGroup(groupPos);
        final ResultPb.Slice sliceSelected = result.getSlice(solution.getSliceIndex(selectedSlices.size()));

        final ArrayList<Integer> nextSlices = Lists.newArrayList(selectedSlices);
        nextSlices.add(sliceSelected.getUniqueId());

        // Once every slice in the parameters has a choice, the itinerary opens for that solution.
        // For a round trip, the first click gives a list of size 1 and opens another slice list,
        // and the second click gives size 2 and opens the itinerary.
        if (nextSlices.size() == parameters.getSlices().size()) {
          final Intent intent = new Intent(SliceListActivity.this, ItineraryActivity.class);
          intent.putExtra("solution_id", solution.getId());
          startActivity(intent);
        } else {
          final Intent intent = new Intent(SliceListActivity.this, SliceListActivity.class);
          intent.putIntegerArrayListExtra(EXTRA_SELECTED_SLICES, nextSlices);

          // The filter goes forward as a spec so the next step can rebuild it against its own
          // result.
          if (solutionFilter != null) {
            intent.putExtra(EXTRA_SOLUTION_FILTER, solutionFilter.toSpec());
          }
          startActivity(intent);
        }
        return true;
      }
    });
  }

  private SolutionFilters.SolutionFilter solutionFilter = null;

  /**
   * Computes the set of cheapest solutions for each of the valid values of the next
   * slice index.  Uses the provided resultFilter and selectedSlices as a prefix to determine
   * whether any given solution is eligible to be considered or not.
   */
  private List<ResultPb.Solution> filterSolutions(Result result,
      @Nullable SolutionFilters.SolutionFilter resultFilter, ArrayList<Integer> selectedSlices) {
    // For slices already chosen, only solutions that start with that exact prefix of slices are
    // eligible; a user filter is combined with that prefix rule.
    if (!selectedSlices.isEmpty()) {
      if (resultFilter == null) {
        resultFilter = new SolutionFilters.SlicePrefixFilter(result, selectedSlices);
      } else {
        resultFilter = SolutionFilters.and(
            new SolutionFilters.SlicePrefixFilter(result, selectedSlices),
                resultFilter);
      }
    }

    Iterable<ResultPb.Solution> solutions = result.getSolutionList();
    if (resultFilter != null) {
      solutions = Iterables.filter(result.getSolutionList(), resultFilter);
    }

    final Map<Integer, ResultPb.Solution> map = Maps.newHashMap();
    final int nextSliceNumber = selectedSlices.size();
    final SliceSpec sliceSpec = parameters.getSlices().get(nextSliceNumber);

    // Vars used in the below loop that are reused across iterations
    Stopwatch.createStarted();
    Map<String, DateTimeZone> zones = Maps.newHashMapWithExpectedSize(3);
    Set<String> originAirports = Sets.newLinkedHashSetWithExpectedSize(3);
    Set<String> destinationAirports = Sets.newLinkedHashSetWithExpectedSize(3);
    Set<LocalDate> departureDates = Sets.newLinkedHashSetWithExpectedSize(3);
    // Groups solutions by their slice at the next index and keeps the cheapest by
    // solutionPriceOrder; because the comparison is strict, the first solution seen wins a tie.
    // Dates and airports are recorded whenever a solution replaces another, so a slice's values
    // are collected even if it is displaced later.
    for (ResultPb.Solution solution : solutions) {
      int sliceIndex = solution.getSliceIndex(nextSliceNumber);
      final ResultPb.Solution soln = map.get(sliceIndex);
      if (soln == null || solutionPriceOrder.compare(solution, soln) < 0) {
        map.put(sliceIndex, solution);
        ResultPb.Slice slice = result.getSlice(sliceIndex);
        ResultPb.Time departureTime = slice.getDeparture();
        String airport = slice.getOrigin();
        // Each origin airport's zone comes from the offset of the first departure seen from it,
        // and that zone is reused for later departures there.
        DateTimeZone zone = zones.get(airport);
        if (zone == null) {
          zone = DateTimeZone.forOffsetMillis(departureTime.getTimezoneOffset());
          zones.put(airport, zone);
        }
        // Converting the timestamp with the airport's offset gives the local departure date; the
        // LinkedHashSet drops duplicate dates.
        departureDates.add(new LocalDate(departureTime.getTimestamp(), zone));
        originAirports.add(airport);
        destinationAirports.add(slice.getDestination());
      }
    }
    // Store the humanized stuff for the activity
    this.departureDates = Lists.newArrayList(departureDates);
    Collections.sort(this.departureDates);

    // Airports keep the order in which the search parameters list them
    this.originAirports = Lists.newArrayList(originAirports);
    // Ordering.explicit throws for a value it does not list, so every collected origin and
    // destination must appear in the slice spec; the LinkedHashSet removes repeats, which explicit
    // also rejects.
    Collections.sort(this.originAirports,
        Ordering.explicit(Lists.newArrayList(Sets.newLinkedHashSet(sliceSpec.getOrigins()))));
    this.destinationAirports = Lists.newArrayList(destinationAirports);
    Collections.sort(this.destinationAirports,
        Ordering.explicit(Lists.newArrayList(Sets.newLinkedHashSet(sliceSpec.getDestinations()))));

    // The map's values come out in no set order; the adapter's ordering determines the order on
    // screen.
    return Lists.newArrayList(map.values());
  }

  /*
   * State
   */
  private List<String> originAirports = Lists.newArrayListWithCapacity(3);
  private List<String> destinationAirports = Lists.newArrayListWithCapacity(3);
  private List<LocalDate> departureDates = Lists.newArrayListWithCapacity(3);

  /** Slices selected by the user in prior phases of shopping. */
  private ArrayList<Integer> selectedSlices = Lists.newArrayListWithCapacity(0);

  /** Filters request by the user applied to shopping experience. */
  private SolutionFilters.SolutionFilterSpec filterSpec;

  /**
   * Keeps at most one group expanded. Collapsing the old group calls onGroupCollapse, which sets
   * the position to -1, and the new position is assigned after that, so it holds.
   */
  @Override
  public void onGroupExpand(int groupPosition) {
    super.onGroupExpand(groupPosition);
    if (expandedGroupPosition!= groupPosition) {
      if (expandedGroupPosition!=-1) {
        listView.collapseGroup(expandedGroupPosition);
      }
      expandedGroupPosition = groupPosition;
    }
    if (listView.getCheckedItemPosition()!=-1) {
      listView.setItemChecked(listView.getCheckedItemPosition(), false);
    }
    listView.setItemChecked(groupPosition, true);
  }

  @Override
  public void onGroupCollapse(int groupPosition) {
    super.onGroupCollapse(groupPosition);
    expandedGroupPosition = -1;
  }

  /**
   * Built at construction, so it exists before injection passes it to the adapter; it reads
   * listView only when called.
   */
  private SliceListAdapter.GroupExpander groupExpander =
      new SliceListAdapter.GroupExpander () {
        @Override
        public void onExpandAction(final int groupPosition) {
          final boolean isExpanded = listView.isGroupExpanded(groupPosition);
          if (isExpanded) {
            listView.collapseGroup(groupPosition);
          } else {
            listView.expandGroup(groupPosition);
          }
        }

        @Override
        public boolean isGroupChecked(int groupPosition) {
          // Converts the group index to a packed and then flat list position, because checked
          // state is tracked per flat row.
          return listView.isItemChecked(listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition)));
        }
      };

  /*
   * Constants
   */

  /* Sort constants */
  private static final int SORT_OPTION_AIRLINE = 0;
  /**
   * Values are the segment button indexes of the sort control; price at 1 is also the index that
   * long-press watches.
   */
  private static final int SORT_OPTION_PRICE = 1;
  private static final int SORT_OPTION_DEPARTURE = 2;
  private static final int SORT_OPTION_STOPS = 3;
  private static final int SORT_OPTION_ARRIVAL = 4;
  private static final int SORT_OPTION_DURATION = 5;
  private static final int DEFAULT_SORT_OPTION = SORT_OPTION_PRICE;

  /** State relating to restoring to the activity. */
  private Parcelable listState = null;
  private int listPosition = 0;
  private int itemPosition = 0;
  private int expandedGroupPosition = -1;

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
    // Stores the values for updateDisplay to apply once the list has been rebuilt from the next
    // solution-list event.
    listState = state.getParcelable(LIST_STATE_KEY);
    listPosition = state.getInt(LIST_POSITION_KEY);
    itemPosition = state.getInt(ITEM_POSITION_KEY);
    expandedGroupPosition = state.getInt(EXPANDED_GROUP_KEY);
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    ExpandableListView listView = getExpandableListView();
    listState = listView.onSaveInstanceState();
    state.putParcelable(LIST_STATE_KEY, listState);
    // The first visible row index and its top pixel offset are what setSelectionFromTop needs to
    // restore the scroll exactly; an empty list saves an offset of 0.
    listPosition = listView.getFirstVisiblePosition();
    state.putInt(LIST_POSITION_KEY, listPosition);
    View view = listView.getChildAt(0);
    itemPosition = (view == null) ? 0 : view.getTop();
    state.putInt(ITEM_POSITION_KEY, itemPosition);
    state.putInt(EXPANDED_GROUP_KEY, expandedGroupPosition);
  }

  /**
   * The view is set to GONE when the fade ends, so the hidden legend stops taking layout space;
   * fill-after holds it at zero alpha until then.
   */
  private void fadeOut(final View v) {
    AlphaAnimation fadeOut = new AlphaAnimation(1F, 0F);
    fadeOut.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) { }
      @Override public void onAnimationRepeat(Animation animation) { }

      @Override public void onAnimationEnd(Animation animation) {
        v.setVisibility(View.GONE);
      }
    });
    fadeOut.setFillAfter(true);
    fadeOut.setFillBefore(true);
    v.startAnimation(fadeOut);
  }

  /**
   * The view becomes visible when the animation starts, so it fades in from zero alpha rather than
   * appearing all at once.
   */
  private void fadeIn(final View v) {
    AlphaAnimation fadeIn = new AlphaAnimation(0F, 1F);
    fadeIn.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
        v.setVisibility(View.VISIBLE);
      }

      @Override public void onAnimationRepeat(Animation animation) { }
      @Override public void onAnimationEnd(Animation animation) { }
    });
    fadeIn.setFillAfter(true);
    fadeIn.setFillBefore(true);
    v.startAnimation(fadeIn);
  }
}
