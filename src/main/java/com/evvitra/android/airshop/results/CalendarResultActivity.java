/*
 * Shows the fares of a flexible-date flight search as a five-week calendar grid plus a price
 * graph, and lets the user pick a departure day before asking for the flights on that date.
 * Search, result and error events arrive through Otto subscriptions; each is stored in a field,
 * and updateDisplay processes each one once, always handling the search before the result because
 * result handling reads the parameters the search sets. Taps and drags on the grid and selections
 * on the graph all funnel into setSelectedSolution, which repaints the departure and return cells
 * and the price rows. The choose-flights button then starts a standard search on BoomboxService
 * for the selected date and opens MatrixResultActivity.
 */
package com.evvitra.android.airshop.results;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.SolutionPrice;
import com.google.android.apps.onthefly.boombox.input.CalendarParams;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.SliceSpec;
import com.google.android.apps.onthefly.common.CalendarHelper;
import com.google.android.apps.onthefly.common.CurrencyFormat;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.collect.Iterables;
import com.google.common.collect.Table;
import com.evvitra.android.airshop.AirShopApplication;
import com.evvitra.android.airshop.DateUtils;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.Places;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.TextUtils;
import com.evvitra.android.airshop.activity.BaseActivity;
import com.evvitra.android.airshop.data.CalendarSolution;
import com.evvitra.android.airshop.data.CalendarSolutionDuration;
import com.evvitra.android.airshop.input.calendar.CalendarLabel;
import com.evvitra.android.airshop.input.calendar.DraggableCalendarDayLabel;
import com.evvitra.android.airshop.service.BoomboxService;
import com.evvitra.android.airshop.service.SearchErrorEvent;
import com.evvitra.android.airshop.service.SearchTypes;
import com.evvitra.android.airshop.util.Alerts;
import com.evvitra.android.airshop.util.Calendars;
import com.evvitra.android.airshop.util.ErrorDialogBuilder;
import com.evvitra.android.airshop.view.PriceGraphSelectorView;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CalendarResultActivity extends BaseActivity {

  private static final String TAG = Logging.createTag("CalendarResultActivity");
  private static final boolean DEBUG = false;

  public static boolean active;

  /**
   * Prints a short month name and an unpadded day, and is used for the date range in the waiting
   * message.
   */
  private static final DateTimeFormatter MONTH_AND_DAY = DateTimeFormat.forPattern("MMM d");

  // Top level layout
  private View waitingOverlay;
  private TextView priceInfo;

  private PriceGraphSelectorView graph;

  private TableLayout calendar;
  public static final int DAYS_IN_WEEK = 7;
  public static final int WEEKS_IN_WINDOW = 5;
  /**
   * Thirty-five cells, always five whole weeks; days, dayViews and calendarSolutionList all share
   * this indexing, where position = week * 7 + dayOfWeek.
   */
  public static final int DAYS_DISPLAYED = DAYS_IN_WEEK * WEEKS_IN_WINDOW;

  /**
   * Three slots for per-stay-length rows; every loop that indexes these assumes the stay range
   * covers at most three lengths.
   */
  private TextView[] dates = new TextView[3];
  private TextView[] prices = new TextView[3];

  private TextView departDate;
  private TextView locations;
  private TextView laterReturnDates;

  private TextView from;
  private TextView onewayPrice;

  private CalendarLabel days[] = new CalendarLabel[DAYS_DISPLAYED];
  public DraggableCalendarDayLabel dayViews[] = new DraggableCalendarDayLabel[DAYS_DISPLAYED];
  /**
   * Grid position of the currently marked departure cell, or -1 before any selection;
   * setSelectedSolution reads it to undo the previous marking.
   */
  public int departDatePos = -1;

  private Button chooseFlights;

  private float cellWidth;
  private float cellHeight;

  private ObjectMapper jsonMapper;
  private Places places;

  /**
   * Method injection; places is needed by processCalendarSearch and the mapper by serializeToJson,
   * so both must be set before any event is handled.
   */
  @Inject
  public void setPlaces(Places places) {
    this.places = places;
  }

  @Inject
  public void setJsonMapper(ObjectMapper jsonMapper) {
    this.jsonMapper = jsonMapper;
  }

  /**
   * One entry per grid cell, null for days with no fare; the field itself stays null until a
   * result with solutions is processed, which initializeCalendar and the touch and click handlers
   * check.
   */
  private List<CalendarSolution> calendarSolutionList;

  /**
   * Lowest-priced non-null entry of the list; its price decides which fares get the cheapest
   * colour.
   */
  private CalendarSolution cheapestResult;
  /**
   * Start of the week that holds the earliest departure, i.e. the date of grid cell 0.
   */
  private LocalDate firstVisible;
  private CalendarSolution selected;
  /**
   * True when the choose-flights button must rebuild and send parameters; starts true so the first
   * tap always sends them.
   */
  private boolean selectedSolutionChanged = true;

  /**
   * Per-seat figure: divides the total by the passenger seat count and rounds up; it reads
   * parameters, so it only works once processCalendarSearch has run.
   */
  private Money pricePerSeat(Money price) {
    return price.dividedBy(parameters.getPassengers().getNumSeats()).roundedUp();
  }

  private Parameters parameters;
  private CalendarParams calendarParams;
  private Bitmap arrow;
  private Bitmap reverseArrow;
  private TextView waitingText;
  /**
   * These once-only flags let updateDisplay be called on every event without redoing work; the
   * result flag also gates the grid's touch and click handling.
   */
  private boolean calendarResultProcessed;
  private boolean calendarSearchProcessed;

  protected boolean calendarQueryFinished;
  /**
   * Keeps an error dialog from being shown again on later events; the retry action resets it.
   */
  private boolean processedSearchError;
  private SearchErrorEvent searchError;
  private SearchTypes.CalendarSearch calendarSearch;
  private SearchTypes.CalendarResult calendarResult;

  /**
   * Only binds views and decodes the arrow bitmaps handed to every day cell; no event data is
   * touched here.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.calendar_summary);

    waitingOverlay = findViewById(R.id.waiting_overlay);
    priceInfo = (TextView) findViewById(R.id.price_info_text);

    graph = (PriceGraphSelectorView) findViewById(R.id.graph);
    graph.setSelectionListener(graphListener);
    calendar = (TableLayout) findViewById(R.id.calendar);
    departDate = (TextView) findViewById(R.id.depart_date);
    locations = (TextView) findViewById(R.id.locations);
    chooseFlights = (Button) findViewById(R.id.choose_flights);

    waitingText = (TextView) findViewById(R.id.waiting_text);

    laterReturnDates =  (TextView) findViewById(R.id.later_return_dates);

    from = (TextView) findViewById(R.id.from);
    onewayPrice = (TextView) findViewById(R.id.oneway_price);

    arrow = BitmapFactory.decodeResource(getResources(), R.drawable.white_arrow);
    reverseArrow = BitmapFactory.decodeResource(getResources(), R.drawable.reverse_white_arrow);
  }

  /**
   * The graph may report an index past the list's end, so it is clamped, e.g. 40 becomes 34 for 35
   * entries; a null entry at that index is ignored by setSelectedSolution.
   */
  PriceGraphSelectorView.SelectionListener graphListener = new PriceGraphSelectorView.SelectionListener() {
    @Override
    public void onSelectionChanged(int selection) {
      selection = Math.min(selection, calendarSolutionList.size() - 1);
      setSelectedSolution(graph, calendarSolutionList.get(selection));
    }
  };

  /**
   * Each subscriber stores the newest event and lets updateDisplay decide what still needs
   * processing, so the events may arrive in any order.
   */
  @Subscribe
  public void onCalendarSearch(SearchTypes.CalendarSearch calendarSearch) {
    this.calendarSearch = calendarSearch;
    updateDisplay();
  }

  @Subscribe
  public void onCalendarResult(SearchTypes.CalendarResult calendarResult) {
    this.calendarResult = calendarResult;
    updateDisplay();
  }

  @Subscribe
  public void onSearchError(SearchErrorEvent searchError) {
    this.searchError = searchError;
    updateDisplay();
  }

  /**
   * Errors are shown first; the result is only processed once the search is known, since
   * processCalendarResult needs parameters and calendarParams from processCalendarSearch.
   */
  private void updateDisplay() {
    if (searchError != null && !processedSearchError) {
      processSearchError();
    }

    if (calendarSearch != null) {
      if (!calendarSearchProcessed) {
        processCalendarSearch();
      }
      if (calendarResult != null && !calendarResultProcessed) {
        processCalendarResult();
      }
    }
  }

  /**
   * Logs the error, tells the service to clear its stored error, and shows a dialog that cannot be
   * dismissed as ignorable, with a report option and, when the search is known, a retry.
   */
  private void processSearchError() {
    Log.e(TAG, searchError.toString());
    startService(new Intent(this, BoomboxService.class).setAction("clearError"));
    ErrorDialogBuilder builder = new ErrorDialogBuilder(this, searchError);
    builder.setIgnorable(false);

    builder.withReportOption(calendarSearch, calendarResult);

    if (calendarSearch != null) {
      // Serialize the original parameters so the same search can be retried.
      final String jsonParams = serializeToJson(calendarSearch.getParameters());
      if (jsonParams != null) {
        builder.withRetryAction(new Runnable() {
          @Override
          public void run() {
            // Clearing both fields lets the next error event open a fresh dialog.
            searchError = null;
            processedSearchError = false;
            Intent intent = new Intent(CalendarResultActivity.this, BoomboxService.class);
            intent.setAction("calendarSearch");
            intent.putExtra("json_text", jsonParams);
            startService(intent);
          }
        });
      }
    }

    builder.build().show();
    // Set after showing so repeated updateDisplay calls do not stack dialogs.
    processedSearchError = true;
  }

  private void processCalendarSearch() {
    parameters = calendarSearch.getParameters();
    calendarParams = parameters.getCalendarParams();
    graph.setParameters(parameters);

    // Shows the departure window, e.g. earliest departure Mar 5 with a range of 10 days prints
    // "Mar 5 - Mar 15".
    waitingText.setText(
        "Pricing departures between\n" +
        MONTH_AND_DAY.print(calendarParams.getEarliestDeparture()) +  " - " +
        MONTH_AND_DAY.print(calendarParams.getEarliestDeparture().plusDays(calendarParams.getDepartureRangeDays())) +
        "...");

    // Slice 0 is the outbound leg; one slice means one-way and two mean a round trip, which is how
    // the rest of the class tells them apart.
    List<SliceSpec> slices = parameters.getSlices();
    SliceSpec outbound = slices.get(0);
    this.locations.setText(
        places.airport2shortCity(Iterables.getFirst(outbound.getOrigins(), null)) + " to " +
        places.airport2shortCity(Iterables.getFirst(outbound.getDestinations(), null)));

    this.locations.setVisibility(View.VISIBLE);

    // One-way searches have no return dates to announce.
    if (slices.size() == 1) {
      laterReturnDates.setVisibility(View.GONE);
    }

    // days must be filled before initializeCalendar, which reads days[index]; at this point the
    // list is still null, so every cell is drawn enabled.
    initializeDays(calendarParams.getEarliestDeparture());
    initializeCalendar(calendarParams.getEarliestDeparture());

    int min = calendarParams.getMinimumStayDays();
    int max = calendarParams.getMaximumStayDays();
    // Number of distinct stays, e.g. min 3 and max 5 give 3 rows.
    int lengthsOfStay = max - min + 1;

    this.dates[0] = (TextView) findViewById(R.id.first_price_date);
    this.dates[1] = (TextView) findViewById(R.id.second_price_date);
    this.dates[2] = (TextView) findViewById(R.id.third_price_date);

    this.prices[0] = (TextView) findViewById(R.id.first_price);
    this.prices[1] = (TextView) findViewById(R.id.second_price);
    this.prices[2] = (TextView) findViewById(R.id.third_price);

    for (int i = 0; i < lengthsOfStay; i++) {
      this.dates[i].setVisibility(View.VISIBLE);
      this.prices[i].setVisibility(View.VISIBLE);
    }

    calendarSearchProcessed = true;
  }

  /**
   * Fills the list, finds the cheapest fare, redraws the grid, feeds the graph, preselects the
   * cheapest day and fades out the waiting overlay.
   */
  private void processCalendarResult() {
    Result result = calendarResult.getResult();

    // Enable the choose-flights button
    chooseFlights.setEnabled(true);
    chooseFlights.setOnClickListener(new CalendarClickListener());
    waitingOverlay.setVisibility(View.GONE);
    // With no solutions there is no list, so calendar touches and clicks find nothing to select.
    if (result.getNumSolutions() == 0) {
      ErrorDialogBuilder builder = new ErrorDialogBuilder(this, new SearchErrorEvent(SearchErrorEvent.Code.NO_SOLUTIONS_FOUND));
      builder.setIgnorable(false);
      builder.build().show();
      // Marked processed so the dialog is not shown again; calendarSolutionList stays null, which
      // the handlers check.
      calendarResultProcessed = true;
    } else {
      if (priceInfo != null) {
        TextUtils.updatePriceLegendText(parameters, priceInfo, result.getResultSummary());
      }

      LocalDate first = calendarParams.getEarliestDeparture();
      firstVisible = CalendarHelper.getStartOfWeek(calendarParams.getEarliestDeparture());
      // One day past the last cell, used as the end of the graph's date range.
      LocalDate lastVisible = firstVisible.plusDays(DAYS_DISPLAYED);

      // Add blanks for the places before 'first' so they start at the right position
      if (parameters.getSlices().size() == 2) {
        calendarSolutionList = convertToList(firstVisible, result.getCalendarDaysRoundTrip());
      } else {
        calendarSolutionList = convertToList(firstVisible, result.getCalendarDaysOneWay());
      }

      cheapestResult = null;

      // Null cells are skipped; if every cell is null, cheapestResult stays null and the later
      // setSelectedSolution call returns at once.
      for (CalendarSolution s : calendarSolutionList) {
        if (s != null && (cheapestResult == null || s.cheaperThan(cheapestResult))) cheapestResult = s;
      }

      // Rebuilt now that the list exists, so fareless days get the disabled colour.
      initializeCalendar(first);
      graph.setDateRange(Calendars.fromDate(firstVisible.toDate()), Calendars.fromDate(lastVisible.toDate()));
      graph.setData(calendarSolutionList);

      // A null source is not the graph, so the graph is also moved to the cheapest date.
      setSelectedSolution(null, cheapestResult);

      // Fades the overlay out over 250 ms.
      Animation anim = new AlphaAnimation(1.0f, 0.0f);
      anim.setDuration(250);
      anim.setFillAfter(true); // Needed to keep the result of the animation
      waitingOverlay.startAnimation(anim);

      anim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // After the fade the overlay is removed from layout.
          waitingOverlay.setVisibility(View.GONE);
        }
      });

      graph.setEnabled(true);
      // From here the touch and click handlers start selecting cells.
      calendarResultProcessed = true;
    }
  }

  /**
   * Jackson's checked IOException is rethrown unchecked, so a failure never comes back as a normal
   * return value.
   */
  public String serializeToJson(Parameters parameters) {
    try {
      return jsonMapper.writeValueAsString(parameters);
    } catch (IOException e) {
      throw new RuntimeException("Unrecoverable problem", e);
    }
  }

  /**
   * For each of the 35 days from first, the cell's headline price is the minimum over its stay
   * lengths and every length's price is added as a duration; e.g. a row {3: 420, 4: 380} gives a
   * solution priced 380 with durations 3 and 4.
   */
  private List<CalendarSolution> convertToList(LocalDate first,
      Table<LocalDate, Integer, SolutionPrice> calendarResult) {
    CalendarSolution[] solutions = new CalendarSolution[DAYS_DISPLAYED];

    LocalDate current = first;
    Map<LocalDate, Map<Integer, SolutionPrice>> row = calendarResult.rowMap();
    for (int i = 0; i < DAYS_DISPLAYED; i++) {
      CalendarSolution solution = null;

      Map<Integer, SolutionPrice> entry = row.get(current);
      if (entry != null) {
        // Guava's rowMap holds only rows with at least one value, so Collections.min never sees an
        // empty collection here.
        solution = new CalendarSolution(Calendars.fromDate(current.toDate()), Collections.min(entry.values()).getPrice());
        for (Map.Entry<Integer, SolutionPrice> duration : entry.entrySet()) {
          solution.addDuration(duration.getKey(), duration.getValue().getPrice());
        }
      }

      solutions[i] = solution;
      current = current.plusDays(1);
    }

    // The returned list is fixed-size and keeps the null cells; add or remove would throw.
    List<CalendarSolution> result = Arrays.asList(solutions);
    return result;
  }

  /**
   * One-way variant: one price per date, so the solution carries no durations.
   */
  List<CalendarSolution> convertToList(LocalDate first, Map<LocalDate, Money> calendarResult) {
    CalendarSolution[] solutions = new CalendarSolution[DAYS_DISPLAYED];

    LocalDate current = first;
    for (int i = 0; i < DAYS_DISPLAYED; i++) {
      CalendarSolution solution = null;

      Money price = calendarResult.get(current);
      if (price != null) {
        solution = new CalendarSolution(Calendars.fromDate(current.toDate()), price);
      }

      solutions[i] = solution;
      current = current.plusDays(1);
    }

    List<CalendarSolution> result = Arrays.asList(solutions);
    return result;
  }

  /**
   * Labels 35 consecutive days starting at the start of the week that holds startDate.
   */
  private void initializeDays(LocalDate startDate) {
    LocalDate date = CalendarHelper.getStartOfWeek(startDate);
    Log.v(TAG, "startDate: " + startDate + " startOfWeek: " + date);
    for (int i = 0; i < days.length; i++) {
      days[i] = new CalendarLabel(date);
      date = date.plusDays(1);
    }
  }

  /**
   * Replaces the grid with five rows of seven cells built from days[], tagging each cell with its
   * position so the handlers can find its list entry.
   */
  private void initializeCalendar(LocalDate startDate) {
    CalendarHelper.getStartOfWeek(startDate);
    int index = 0;
    // Moves in step with index, so each cell's tag equals its own grid position.
    int availableIndex = 0;
    calendar.removeAllViews();
    calendar.setStretchAllColumns(true);
    calendar.setShrinkAllColumns(true);
    for (int week = 0; week < WEEKS_IN_WINDOW; week++) {
      TableRow row = new TableRow(this);
      for (int dayOfWeek = 0; dayOfWeek < DAYS_IN_WEEK; dayOfWeek++) {
        DraggableCalendarDayLabel view = new DraggableCalendarDayLabel(this);
        CalendarLabel day = days[index];

        int month = day.getMonth();
        int dayOfMonth = day.getDayOfMonth();
        int daysInMonth = day.getDaysInMonth();

        if (availableIndex >= 0 && availableIndex < days.length) {
          view.setTag(availableIndex);
          view.setOnClickListener(calendarClickListener);
        }

        view.setArrow(arrow);
        view.setReverseArrow(reverseArrow);
        view.setTextColor(getResources().getColor(R.color.calendar_day_text));

        // Grid position of the 1st of this cell's month, negative when that day lies before the
        // grid.
        int firstOfMonthPos = index - dayOfMonth + 1;
        int firstOfMonthWeek = firstOfMonthPos / 7;
        int firstOfMonthWeekPos = firstOfMonthPos % 7;

        int firstOfNextMonthPos = firstOfMonthPos + daysInMonth;
        int firstOfNextMonthWeek = firstOfNextMonthPos / 7;
        int firstOfNextMonthWeekPos = firstOfNextMonthPos % 7;

        // Java's / and % recombine as 7 * (p / 7) + p % 7 == p even for negative p, so this is the
        // month's midpoint in rows: (first + firstOfNext) / 14; e.g. the 8th at index 10 in a
        // 31-day month gives (3 + 34) / 14 ≈ 2.64.
        float monthAbbrVerticalCenter =
            0.5f * ((firstOfNextMonthWeekPos + 7.0f * firstOfNextMonthWeek) +
                    (firstOfMonthWeekPos + 7.0f * firstOfMonthWeek)) / 7.0f;

        // 3.5 columns is the midpoint of a seven-day row, so the month label is centred across the
        // row.
        view.setMonthAbbrHOffset(3.5f - dayOfWeek);
        view.setMonthAbbrVOffset(monthAbbrVerticalCenter - week);

        view.setMonthLabel(day.getMonthLabel());
        view.setDayLabel(day.getDayLabel());
        view.setShowSmallMonth(day.getShowSmallMonth());

        // Before results every cell is enabled; afterwards only cells whose list entry is
        // non-null.
        boolean enabled = (availableIndex >= 0 && availableIndex < days.length);
        if (calendarSolutionList != null && enabled) {
          enabled = (calendarSolutionList.get(availableIndex) != null);
        }
        if (!enabled) {
          view.setBackgroundResource(R.color.disabled_calendar_day);
          view.setTextColor(0xFFFFFFFF);
        } else {
          // Consecutive months always differ in parity, so neighbouring months get different
          // colours.
          if (month % 2 == 0) {
            view.setBackgroundResource(R.color.even_calendar_month);
          } else {
            view.setBackgroundResource(R.color.odd_calendar_month);
          }
          view.setTextColor(getResources().getColor(R.color.calendar_day_text));
        }
        view.setupBorders(index, day);
        row.addView(view);
        // Stored by grid position for the drag lookup and for setSelectedSolution's marking.
        dayViews[index] = view;
        view.setOnTouchListener(calendarTouchListener);
        index++;
        availableIndex++;
      }
      calendar.addView(row);
    }
  }

  /**
   * Consumes every event by returning true, so the cell's default touch handling does not run, and
   * ignores everything until a result has been processed.
   */
  private View.OnTouchListener calendarTouchListener  = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      if (calendarResultProcessed) {
        int action = event.getAction();
        switch (action) {
          case MotionEvent.ACTION_DOWN: {
            CalendarSolution cs = null;
            Integer pos = (Integer) v.getTag();
            if (pos != null && calendarSolutionList != null && pos < calendarSolutionList.size())
              cs = calendarSolutionList.get(pos);
            if (cs != null) setSelectedSolution(v, cs);
            break;
          }
          // Move events keep going to the cell first touched, so the cell under the finger is
          // found from raw screen coordinates; e.g. a finger 250 px right of the grid's left edge
          // and 130 px below its top, with 60×50 cells, lands on column 4, row 2, index 18.
          case MotionEvent.ACTION_MOVE: {
            Rect parent = new Rect();
            calendar.getGlobalVisibleRect(parent);
            Rect visible = new Rect();
            v.getGlobalVisibleRect(visible);
            float cx = event.getRawX();
            float cy = event.getRawY();
            int col = (int) ((cx - parent.left) / v.getWidth());
            int row = (int) ((cy - parent.top) / v.getHeight());
            // Dragging past the grid snaps to the nearest edge cell instead of leaving the grid.
            row = Math.max(0, Math.min(WEEKS_IN_WINDOW-1, row));
            col = Math.max(0, Math.min((DAYS_IN_WEEK-1), col));
            int index = row * DAYS_IN_WEEK + col;
            if (index >= 0 && index < dayViews.length) {
              CalendarSolution cs = null;
              Integer pos = (Integer) dayViews[index].getTag();
              if (pos != null && calendarSolutionList != null && pos < calendarSolutionList.size())
                cs = calendarSolutionList.get(pos);
              if (cs != null) setSelectedSolution(v, cs);
            }
            break;
          }
        }
      }
      return true;
    }
  };

  /**
   * Selects the tapped cell's fare once results are in; null cells do nothing.
   */
  private View.OnClickListener calendarClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (calendarResultProcessed) {
        Integer pos = (Integer) view.getTag();
        CalendarSolution cs = null;
        if (pos != null && calendarSolutionList != null) cs = calendarSolutionList.get(pos);
        if (cs != null) setSelectedSolution(view, cs);
      }
    }
  };

  /**
   * Identity check: reselecting the same solution, or a null one, changes nothing; otherwise the
   * old markings are undone before the new ones are drawn.
   */
  void setSelectedSolution(View source, CalendarSolution cs) {
    if (selected == cs || cs == null) {
      return;
    }

    selected = cs;
    selectedSolutionChanged = true;
    boolean roundTrip = parameters.getSlices().size() == 2;
    // For one-way trips min and max are 0, so the loops below touch only the departure cell.
    int min = roundTrip ? calendarParams.getMinimumStayDays() : 0;
    int max = roundTrip ? calendarParams.getMaximumStayDays() : 0;

    // Clean up
    if (departDatePos >= 0) {
      // Restores the previous departure cell to its base look, disabled or month-coloured.
      boolean enabled = calendarSolutionList.get(departDatePos) != null;
      if (!enabled) {
        dayViews[departDatePos].setBackgroundResource(R.color.disabled_calendar_day);
        dayViews[departDatePos].setTextColor(0xFFFFFFFF);
      } else {
        dayViews[departDatePos].setTextColor(getResources().getColor(R.color.calendar_day_text));
        int month = days[departDatePos].getMonth();
        dayViews[departDatePos].setBackgroundResource(month % 2 == 0 ? R.color.even_calendar_month : R.color.odd_calendar_month);
      }
      dayViews[departDatePos].setDepartDate(false);
      dayViews[departDatePos].invalidate();
      // Undoes the range painted last time, from the departure cell to departure + max, stopping
      // at the grid's end; return markers were only set from min onward.
      for (int i = 0; i <= max; i++) {
        int returnPos = i + departDatePos;
        if (returnPos >= DAYS_DISPLAYED) break;
        enabled = calendarSolutionList.get(returnPos) != null;
        int month = days[returnPos].getMonth();
        dayViews[returnPos].setDateSelected(false);
        if (!enabled) {
          dayViews[returnPos].setBackgroundResource(R.color.disabled_calendar_day);
          dayViews[returnPos].setTextColor(0xFFFFFFFF);
        } else {
          dayViews[returnPos].setTextColor(getResources().getColor(R.color.calendar_day_text));
          dayViews[returnPos].setBackgroundResource(month % 2 == 0 ? R.color.even_calendar_month : R.color.odd_calendar_month);
        }
        if (i >= min) {
          dayViews[returnPos].setReturnDate(false);
        }
        dayViews[returnPos].invalidate();
      }
    }

    chooseFlights.setEnabled(true);

    // Keeps a graph-driven selection from being echoed back to the graph.
    if (source != graph) graph.setSelectedDate(cs.getDate());

    CurrencyFormat formatter = CurrencyFormat.newBuilder().noDecimals().build();

    departDate.setText(DateUtils.formatDate(this, cs.getDate(), DateUtils.SHORT_DATE_FORMAT));
    departDate.setVisibility(View.VISIBLE);

    // Set depart date marker
    Calendar windowStart = Calendars.fromDate(calendarParams.getEarliestDeparture().toDate());
    // Moves the earliest departure back to its week start, which must match the week start behind
    // firstVisible for pos to land on the right cell; e.g. a start of Mar 3 and a selection of Mar
    // 12 give pos 9.
    windowStart.add(Calendar.DATE, -DateUtils.relativeDayOfWeek(windowStart));
    int pos = Calendars.diffDays(windowStart, cs.getDate());
    // A date past the grid is not marked and departDatePos keeps its old value.
    if (pos < dayViews.length) {
      dayViews[pos].setDepartDate(true);
      if (!roundTrip) {
        dayViews[pos].setDateSelected(true);
        dayViews[pos].setTextColor(0xFFFFFFFF);
        dayViews[pos].setBackgroundResource(R.color.selected_date_triangle);
      }
      dayViews[pos].invalidate();

      departDatePos = pos;

      // Set selected dates:
      if (roundTrip) {
        // Paints the possible stay, e.g. min 3 and max 5 with departure at 9 colour cells 9 to 14
        // and put return markers on 12, 13 and 14.
        for (int i = 0; i <= max; i++) {
          int returnPos = i + pos;
          if (returnPos >= DAYS_DISPLAYED) break;
          dayViews[returnPos].setDateSelected(true);
          dayViews[returnPos].setTextColor(0xFFFFFFFF);
          dayViews[returnPos].setBackgroundResource(R.color.date_range_selected_background);
          if (i >= min) {
            dayViews[returnPos].setReturnDate(true);
          }
          dayViews[returnPos].invalidate();
        }

        int latestReturnPos = max + departDatePos;
        // When the latest return falls past the last cell, e.g. departure at 32 with max 5 gives
        // 37, the return range is spelled out in text instead.
        if (latestReturnPos >= DAYS_DISPLAYED) {
          Calendar departDate = cs.getDate();
          Calendar earliestReturn = Calendars.addDays(Calendars.copyOf(departDate), min);
          Calendar latestReturn =   Calendars.addDays(Calendars.copyOf(departDate), max + 1); // + 1 so the date shows
          String returnText = "Return " + DateUtils.formatDateRange(this, earliestReturn, latestReturn, DateUtils.DAY_OF_WEEK_SHORT_DATE_FORMAT);
          laterReturnDates.setText(returnText);
        } else {
          laterReturnDates.setText("");
        }
      }

      int lengthsOfStay = max - min + 1;

      // With several stay lengths each gets a date and price row; with one, a single return line
      // and fare are shown.
      if (roundTrip && max > min) {
        Calendar departDate = cs.getDate();
        for (int i = 0; i < lengthsOfStay; i++) {
          this.dates[i].setVisibility(View.VISIBLE);
          this.prices[i].setVisibility(View.VISIBLE);
        }
        from.setVisibility(View.INVISIBLE);
        onewayPrice.setVisibility(View.INVISIBLE);

        // Row i is a stay of min + i days; only the first row carries the "Return " prefix.
        for (int i = 0; i <= max - min; i++) {
          int days = i + min;
          StringBuilder sb = new StringBuilder();
          if (i == 0) {
            sb.append("Return ");
          }
          Calendar returnDate = Calendars.addDays(Calendars.copyOf(departDate), days);
          sb.append(Calendars.toShortDate(returnDate));
          this.dates[i].setText(sb.toString());
          CalendarSolutionDuration duration = cs.getDuration(days);

          Resources res = getResources();
          if (duration != null) {
            Money price = duration.getPrice();
            this.prices[i].setText(formatter.format(pricePerSeat(duration.getPrice())));
            // The overall cheapest fare takes precedence over the cheapest fare for this departure
            // date.
            if (price.equals(cheapestResult.getPrice())) {
              this.prices[i].setTextColor(res.getColor(R.color.cheapest_price_text));
              this.prices[i].setTypeface(Typeface.DEFAULT_BOLD);
            } else if (price.equals(cs.getPrice())) {
              this.prices[i].setTextColor(res.getColor(R.color.cheapest_for_date_price));
              this.prices[i].setTypeface(Typeface.DEFAULT_BOLD);
            } else {
              this.prices[i].setTextColor(res.getColor(R.color.list_view_secondary));
              this.prices[i].setTypeface(Typeface.DEFAULT);
            }
          } else {
            // A dash marks a stay length with no fare.
            this.prices[i].setText("-");
            this.prices[i].setTextColor(res.getColor(R.color.list_view_secondary));
            this.prices[i].setTypeface(Typeface.DEFAULT);
          }
        }
      } else {
        for (int i = 0; i < lengthsOfStay; i++) {
          this.dates[i].setVisibility(View.INVISIBLE);
          this.prices[i].setVisibility(View.INVISIBLE);
        }

        from.setVisibility(View.VISIBLE);
        onewayPrice.setVisibility(View.VISIBLE);

        // A round trip with a single stay length shows its one return date beside the fare.
        if (roundTrip) {
          Calendar returnDate = Calendars.addDays(Calendars.copyOf(cs.getDate()), min);
          from.setText("Return " + Calendars.toShortDate(returnDate) + " ");
        }
        if (cs.getPrice() == null) {
          onewayPrice.setText("");
        } else {
          onewayPrice.setText(formatter.format(pricePerSeat(cs.getPrice())));
          // Only the fare that matches the overall cheapest gets the cheapest colour.
          if (cheapestResult != null && cs.getPrice().equals(cheapestResult.getPrice())) {
            onewayPrice.setTextColor(getResources().getColor(R.color.cheapest_price_text));
          } else {
            onewayPrice.setTextColor(getResources().getColor(R.color.cheapest_for_date_price));
          }
        }
      }
    }
  }

  /**
   * Launches the flight search for the selected date; when the selection has not changed since the
   * last send, the intent goes without json_text, and the matrix screen opens either way.
   */
  private final class CalendarClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      Intent intent = new Intent(CalendarResultActivity.this, BoomboxService.class);
      intent.setAction("standardSearch");
      if (selectedSolutionChanged) {
        AirShopApplication application = (AirShopApplication) getApplication();
        boolean connected = application.isConnected();
        // Returns before starting anything, so neither the search nor the matrix screen starts
        // while offline.
        if (! connected) {
          Alerts.showConnectivityDialog(CalendarResultActivity.this);
          return;
        }

        // Edits go to the object returned by clone(), so the parameters field still describes the
        // calendar search for later selections.
        Parameters scheduleParameters = parameters.clone();

        CalendarParams calendarParams = scheduleParameters.getCalendarParams();
        List<SliceSpec> slices = scheduleParameters.getSlices();
        SliceSpec outbound = slices.get(0);
        // The chosen cell's own day, as its Calendar's fields give it in the device's zone.
        LocalDate outboundDate = LocalDate.fromCalendarFields(selected.getDate());
        outbound.setDate(outboundDate);
        if (slices.size() > 1) {
          SliceSpec returnSlice = slices.get(1);

          // Return around the middle of the stay range, with a day of slack on either side
          // when the range is wide enough.
          int min = calendarParams.getMinimumStayDays();
          int max = calendarParams.getMaximumStayDays();
          // E.g. min 3 and max 7 give span 4, a return 5 days out and one day of slack each side;
          // min 3 and max 4 give 3 days with one day after; min equal to max gives an exact stay.
          int span = max - min;
          int days = min + span / 2;
          boolean returnBefore = span > 1;
          boolean returnAfter = span > 0;
          returnSlice.setDate(outboundDate.plusDays(days));
          returnSlice.setDaysBefore(returnBefore ? 1 : 0);
          returnSlice.setDaysAfter(returnAfter ? 1 : 0);
        }
        // Further taps reuse the request already sent until another day is selected.
        selectedSolutionChanged = false;
        // Removes the calendar settings from the cloned parameters before they are serialized,
        // leaving only the fixed dates set above.
        scheduleParameters.setCalendarParams(null);
        intent.putExtra("json_text", serializeToJson(scheduleParameters));
      }
      startService(intent);
      startActivity(new Intent(CalendarResultActivity.this, MatrixResultActivity.class));
    }
  }
}
