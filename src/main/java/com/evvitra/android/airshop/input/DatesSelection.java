/*
 * Runs a calendar screen where the user picks a departure date and, for round trips, a return
 * date, each optionally widened by the day before or after. onStart reads a DatesParcel from the
 * launching intent into dateSettings, which every handler then edits in place; the done button
 * sends it back as the activity result. After any change, updateIntervals turns the dates and
 * flags into three UTC day intervals, and CalendarAdapter reads those intervals to paint each grid
 * cell. Calls run onCreate (find views), then onStart (build the adapter and listeners), then
 * onResume (set the tap handler and scroll position).
 */
package com.evvitra.android.airshop.input;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.apps.onthefly.common.CalendarHelper;
import com.evvitra.android.airshop.DateUtils;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.activity.BaseActivity;
import com.evvitra.android.airshop.input.calendar.CalendarDayLabel;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.MutableInterval;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DatesSelection extends BaseActivity {
  public static final int DAYS_IN_WEEK = 7;
  public static final int WEEKS_IN_WINDOW = 5;
  /**
   * Seven columns times five rows gives 35 days.
   */
  public static final int MAX_DAYS_IN_WINDOW = DAYS_IN_WEEK * WEEKS_IN_WINDOW;

  private static final int WEEKS_TO_DISPLAY = 52;
  
  /**
   * Uses the literal 52 rather than WEEKS_TO_DISPLAY, giving 52 * 7 = 364.
   */
  public static final int DAYS_TO_DISPLAY = (52 * DAYS_IN_WEEK);

  /**
   * The same key is used both to read the incoming DatesParcel and to return the edited one in the
   * result intent.
   */
  public static final String EXTRA_DATE_SETTINGS = "dateSettings";
  public static final String EXTRA_EARLIEST_SELECTABLE_DATE = "earliestSelectableDate";

  private static final boolean DEBUG = false;
  
  private static final String TAG = Logging.createTag("DatesSelection");
  
  /**
   * Formats a LocalDate as the yyyy-MM-dd string that DateUtils.shortDate takes before the header
   * shows it.
   */
  private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd");

  /**
   * Half-open intervals starting at UTC midnight. Each covers one day, widens by one day on either
   * side when the before/after flags are set, and becomes the empty interval (0, 0) when its date
   * is unset.
   */
  private MutableInterval departureDays = new MutableInterval();
  private MutableInterval returnDays = new MutableInterval();
  
  // The range of days over which the current selection lies.
  private MutableInterval selectedDayRange = new MutableInterval();
  
  /**
   * Shared mutable state: the checkbox listeners, tap handler and clear button all write to it,
   * and done returns this same object.
   */
  private DatesParcel dateSettings;
  
  private CalendarAdapter calendarAdapter;
  
  private GridView calendar;
  
  public LayoutInflater inflater;
 
  private ViewGroup departDateLayout;
  private TextView departDate;
  private TextView departTapOnADate;
  private TextView departOr;
  private CheckBox departDayBefore;
  private CheckBox departDayAfter;
  
  private ViewGroup returnDateLayout;
  private TextView returnDate;
  private TextView returnTapOnADate;
  private TextView returnOr;
  private CheckBox returnDayBefore;
  private CheckBox returnDayAfter;
  
  private Button clearDates;
  private Button done;
  
  /**
   * These flags stop the "tap on a date" hint from fading in again on every display refresh while
   * its date is still unset. They reset once the date is set.
   */
  private boolean waitingForDepartTap;
  private boolean waitingForReturnTap;
  
  /**
   * Decoded once in onCreate and given to every calendar cell in getView.
   */
  private Bitmap arrow;
  private Bitmap reverseArrow;
  
  /**
   * Makes the view visible first so the alpha animation from 0 to 1 over duration milliseconds is
   * actually drawn.
   */
  private static void fadeIn(View v, long duration) {
    v.setVisibility(View.VISIBLE);
    AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    fadeIn.setDuration(duration);
    v.startAnimation(fadeIn);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.date_selection);
   
    departDateLayout = (ViewGroup) findViewById(R.id.depart_date);
    departDate = (TextView) findViewById(R.id.depart_date_display);
    departTapOnADate = (TextView) findViewById(R.id.depart_tap_on_a_date);
    departOr = (TextView) findViewById(R.id.depart_or);
    departDayBefore = (CheckBox) findViewById(R.id.depart_day_before);
    departDayAfter = (CheckBox) findViewById(R.id.depart_day_after);
 
    returnDateLayout = (ViewGroup) findViewById(R.id.return_date);
    returnDate = (TextView) findViewById(R.id.return_date_display);
    returnTapOnADate = (TextView) findViewById(R.id.return_tap_on_a_date);
    returnOr = (TextView) findViewById(R.id.return_or);
    returnDayBefore = (CheckBox) findViewById(R.id.return_day_before);
    returnDayAfter = (CheckBox) findViewById(R.id.return_day_after);
    

    calendar = (GridView) findViewById(R.id.calendar);
    calendar.setNumColumns(DAYS_IN_WEEK);
    calendar.setSmoothScrollbarEnabled(true);
    
    clearDates = (Button) findViewById(R.id.clear_dates);
    done = (Button) findViewById(R.id.done);
    
    inflater = LayoutInflater.from(this);
    
    arrow = BitmapFactory.decodeResource(getResources(), R.drawable.white_arrow);
    reverseArrow = BitmapFactory.decodeResource(getResources(), R.drawable.reverse_white_arrow);
  }
  
  @Override
  public void onStart() {
    super.onStart();

    // Get the input.
    dateSettings = getIntent().getParcelableExtra(EXTRA_DATE_SETTINGS);
    
    // Runs before the adapter exists. That works because updateIntervals touches only the
    // intervals and dateSettings, and it also puts the two dates in order.
    updateIntervals();
    
    // A new adapter is built on each onStart, so the selectable range restarts at today unless the
    // parcel overrides it below.
    calendarAdapter = new CalendarAdapter(this);
    
    if (dateSettings.roundTrip) {
      setTitle(R.string.title_dates);
    } else {
      setTitle(R.string.title_departure_date);
    }
    
    // On the first onStart no listener is attached yet, so these calls only set the boxes to the
    // incoming flags.
    departDayBefore.setChecked(dateSettings.departDayBefore);
    departDayAfter.setChecked(dateSettings.departDayAfter);
    returnDayBefore.setChecked(dateSettings.returnDayBefore);
    returnDayAfter.setChecked(dateSettings.returnDayAfter);

    // Each of the four listeners follows the same pattern: store the flag, recompute the
    // intervals, then redraw the grid so the widened or narrowed range shows at once.
    departDayBefore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        dateSettings.departDayBefore = isChecked;
        updateIntervals();
        calendarAdapter.notifyDataSetChanged();
      };
    });

    departDayAfter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        dateSettings.departDayAfter = isChecked;
        updateIntervals();
        calendarAdapter.notifyDataSetChanged();
      };
    });

    returnDayBefore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        dateSettings.returnDayBefore = isChecked;
        updateIntervals();
        calendarAdapter.notifyDataSetChanged();
      };
    });

    returnDayAfter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        dateSettings.returnDayAfter = isChecked;
        updateIntervals();
        calendarAdapter.notifyDataSetChanged();
      };
    });
    
    // A one-way trip hides the return row and drops any return date passed in, so updateIntervals
    // and the adapter never see one.
    if (!dateSettings.roundTrip) {
      returnDateLayout.setVisibility(View.GONE);
      dateSettings.returnDate = null;
    }
   
    clearDates.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clearSpecificDates();
      }
    
    });
    
    // Only reachable once updateSpecificDatesDisplay has enabled the button, meaning a departure
    // date exists and, for round trips, a return date as well.
    done.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(EXTRA_DATE_SETTINGS, dateSettings);
        setResult(RESULT_OK, returnIntent);
        finish();
      }
      
    });
    
    // Set before setAdapter so the first getView and isEnabled calls already use the override.
    if (dateSettings.earliestSelectableDate != null) {
      calendarAdapter.setEarliestSelectableDate(dateSettings.earliestSelectableDate);
    }
    calendar.setAdapter(calendarAdapter);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshes the header before updateCalendar, which relies on the adapter built in onStart.
    updateSpecificDatesDisplay();
    updateCalendar();
  }

  /**
   * The tap handler is a small state machine. In a round trip with both dates set, a tap inside
   * the selected range does nothing and a tap outside restarts with that day as departure. In a
   * round trip with only a departure, the tap sets the return. Otherwise, the tap sets or replaces
   * the departure. Example: with departure on the 10th, tapping the 5th sets return to the 5th,
   * and sortDates swaps them to depart the 5th and return the 10th.
   */
  public void updateCalendar() {
    calendar.setOnItemClickListener(new AdapterView.OnItemClickListener(){

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LocalDate date = calendarAdapter.getItem(position);
            
            if (dateSettings.roundTrip && dateSettings.returnDate !=null) {
              // Once the return date has been selected, tapping outside the selection
              // clears the dates and starts over with only a departure date selected.
              if (calendarAdapter.isSelectedDay(date)) {
                // If the user pressed a selected date, don't do anything.
              } else {
                // If the user pressed a different date, clear the dates and let them start over.
                clearSpecificDates();
                setDepartDate(date);
              }
              
              
            } else if (dateSettings.departDate != null && dateSettings.roundTrip) {
              setReturnDate(date);
            } else {
              setDepartDate(date);
            }
      }
    });

    // Scrolls the grid so the departure date, or else the earliest selectable day, is in view.
    if (dateSettings.departDate != null) {
      calendar.setSelection(calendarAdapter.getPosition(dateSettings.departDate));
    } else {
      calendar.setSelection(calendarAdapter.getPosition(calendarAdapter.earliestSelectableDate));
    }
  }
  
  /**
   * The flags are cleared before updateIntervals, so all three intervals come back empty and the
   * grid loses its highlight.
   */
  private void clearSpecificDates() {
    dateSettings.departDate = null;
    dateSettings.returnDate = null;
    clearBeforeAfter();
    updateIntervals();
    updateSpecificDatesDisplay();
    calendarAdapter.notifyDataSetChanged();
  }
  
  /**
   * Unchecking a checked box fires its listener, which also writes false. The explicit field
   * writes cover boxes that were already unchecked, where no event fires.
   */
  private void clearBeforeAfter() {
    departDayBefore.setChecked(false);
    departDayAfter.setChecked(false);
    returnDayBefore.setChecked(false);
    returnDayAfter.setChecked(false);
    
    dateSettings.departDayBefore = false;
    dateSettings.departDayAfter = false;
    dateSettings.returnDayBefore = false;
    dateSettings.returnDayAfter = false;
  }
  
  /**
   * Keeps the departure on or before the return, so the user may tap a return date earlier than
   * the departure. For example, depart 20th with return 18th becomes depart 18th with return 20th.
   */
  private void sortDates() {
    if (dateSettings.returnDate != null && dateSettings.departDate != null &&
        dateSettings.returnDate.isBefore(dateSettings.departDate)) {
      LocalDate tempDate = dateSettings.returnDate;
      dateSettings.returnDate = dateSettings.departDate;
      dateSettings.departDate = tempDate;
    }
  }
   
  /**
   * Both setters follow the same order: store the date, rebuild the intervals (which may swap the
   * dates), refresh the header, then redraw the grid.
   */
  private void setDepartDate(LocalDate date) {
    dateSettings.departDate = date;
    updateIntervals();
    updateSpecificDatesDisplay();
    calendarAdapter.notifyDataSetChanged();
  }
    
  private void setReturnDate(LocalDate date) {
    dateSettings.returnDate = date;
    updateIntervals();
    updateSpecificDatesDisplay();
    calendarAdapter.notifyDataSetChanged();
  }
  
  /**
   * Example: departure on the 10th with both flags set gives [9th 00:00 UTC, 12th 00:00 UTC).
   * Because Joda intervals exclude their end, that covers the 9th, 10th and 11th. The empty (0, 0)
   * interval contains no instant, so cells test false against it.
   */
  private void updateIntervals() {
    sortDates();
    
    // Create the interval of days that we will show for the departure date(s).
    if (dateSettings.departDate != null) {
      DateTime departDate = dateSettings.departDate.toDateTimeAtStartOfDay(DateTimeZone.UTC);
      departureDays.setInterval(departDate, departDate.plusDays(1));
      if (dateSettings.departDayBefore) {
        departureDays.setStart(departDate.minusDays(1));
      }
      if (dateSettings.departDayAfter) {
        departureDays.setEnd(departDate.plusDays(2));
      }
    }
    else
    {
      // No depart day is selected, so select no depart days.
      departureDays.setInterval( 0, 0);
    }

    // Create the interval of days that we will show for the return date(s).
    if (dateSettings.roundTrip && dateSettings.returnDate != null) {
      DateTime returnDate = dateSettings.returnDate.toDateTimeAtStartOfDay(DateTimeZone.UTC);
      returnDays.setInterval(returnDate, returnDate.plusDays(1));
      if (dateSettings.returnDayBefore) {
        returnDays.setStart(returnDate.minusDays(1));
      }
      if (dateSettings.returnDayAfter) {
        returnDays.setEnd(returnDate.plusDays(2));
      }
    }
    else 
    {
      // No return day is selected, so select no return days.
      returnDays.setInterval( 0, 0);
    }

    // Find the selected range of days that we will show.
    if (dateSettings.roundTrip && dateSettings.departDate != null && dateSettings.returnDate != null) {
      // In a round trip the range runs from the departure's possibly widened start to the return's
      // possibly widened end. With departure on the 10th (day-before set) and return on the 15th
      // (day-after set), the range covers the 9th through the 16th.
      selectedDayRange.setInterval(departureDays.getStart(), returnDays.getEnd());
    } else if (dateSettings.departDate != null) {
      selectedDayRange.setInterval(departureDays);
    }
    else
    {
      // No days are selected, so select no days.
      selectedDayRange.setInterval( 0, 0);
    }
  }
  
  /**
   * Recomputes the enabled state of the before/after boxes first, because that step may uncheck
   * boxes and so change the intervals before the header is redrawn.
   */
  private void updateSpecificDatesDisplay() {
    enableOrDisableBeforeAfterButtons();
    
    boolean enableDone = dateSettings.departDate != null && 
        ((dateSettings.returnDate != null) || !dateSettings.roundTrip);
    done.setEnabled(enableDone);
    
    if (dateSettings.departDate == null) {
      departOr.setVisibility(View.INVISIBLE);
      departDayBefore.setVisibility(View.INVISIBLE);
      departDayAfter.setVisibility(View.INVISIBLE);
    } else {
      
      departOr.setVisibility(View.VISIBLE);
      departDayBefore.setVisibility(View.VISIBLE);
      departDayAfter.setVisibility(View.VISIBLE);
    }
    
    // The return before/after boxes appear only once both dates exist.
    if (dateSettings.departDate == null || dateSettings.returnDate == null) {      
      returnOr.setVisibility(View.INVISIBLE);
      returnDayBefore.setVisibility(View.INVISIBLE);
      returnDayAfter.setVisibility(View.INVISIBLE);
    } else {

      returnOr.setVisibility(View.VISIBLE);
      returnDayBefore.setVisibility(View.VISIBLE);
      returnDayAfter.setVisibility(View.VISIBLE);
    }
    
    // All four header texts are hidden first, then only the ones that match the current state are
    // shown again.
    departTapOnADate.setVisibility(View.GONE);
    returnTapOnADate.setVisibility(View.GONE);
    departDate.setVisibility(View.GONE);
    returnDate.setVisibility(View.GONE);
  
    if (dateSettings.departDate == null) {
      if (!waitingForDepartTap) {
        fadeIn(departTapOnADate, 400);
        waitingForDepartTap = true;
      }
    } else {
      departDate.setVisibility(View.VISIBLE);
      departDate.setTextColor(getResources().getColor(R.color.calendar_selected_date_opaque));
      departDate.setText(DateUtils.shortDate(this, DATE_FORMAT.print(dateSettings.departDate)));
      waitingForDepartTap = false;
    }
    
    // The return hint or date appears only after a departure is chosen in a round trip, which
    // matches the tap order the handler expects.
    if (dateSettings.roundTrip && dateSettings.departDate != null) {
      if (dateSettings.returnDate == null) {
        if (!waitingForReturnTap) {
          fadeIn(returnTapOnADate, 400);
          waitingForReturnTap = true;
        }
      } else {
        returnDate.setVisibility(View.VISIBLE);
        returnDate.setTextColor(getResources().getColor(R.color.calendar_selected_date_opaque));
        returnDate.setText(DateUtils.shortDate(this, DATE_FORMAT.print(dateSettings.returnDate)));
        waitingForReturnTap = false;
      }
    }
  }
  
  private void enableOrDisableBeforeAfterButtons() {
    if (dateSettings.roundTrip) {
      roundtripEnableOrDisableBeforeAfter();
    } else {
      onewayEnableOrDisableBeforeAfter();
    }
  }
  /**
   * A departure on the first or last selectable day can't be widened past that edge, so that box
   * is unchecked and disabled. Unchecking fires its listener, which recomputes the intervals.
   */
  private void onewayEnableOrDisableBeforeAfter() {
    LocalDate earliestDeparture = calendarAdapter.earliestSelectableDate;
    LocalDate latestDeparture = calendarAdapter.latestSelectableDate;
    boolean enableDepartBefore = true;
    boolean enableDepartAfter = true;
    if (dateSettings.departDate != null) {
      if (dateSettings.departDate.isEqual(earliestDeparture)) {
        departDayBefore.setChecked(false);
        enableDepartBefore = false;
      }
      if (dateSettings.departDate.isEqual(latestDeparture)) {
        departDayAfter.setChecked(false);
        enableDepartAfter = false;
      }
    }
    departDayBefore.setEnabled(enableDepartBefore);
    departDayAfter.setEnabled(enableDepartAfter);
  }
  
  private void roundtripEnableOrDisableBeforeAfter() {
    boolean enableDepartBefore = true;
    boolean enableDepartAfter = true;
    boolean enableReturnBefore = true;
    boolean enableReturnAfter = true;
    
    LocalDate earliestDeparture = calendarAdapter.getEarliestSelectableDate();
    LocalDate latestDeparture = calendarAdapter.getLatestSelectableDate();
    // The latest usable departure is capped at the return date. Departing on the return day
    // therefore disables "day after" for the departure as well.
    if ((dateSettings.returnDate != null) && dateSettings.returnDate.isBefore(latestDeparture)) {
      latestDeparture = dateSettings.returnDate;
    }
    if (dateSettings.departDate != null) {
      if (dateSettings.departDate.isEqual(earliestDeparture)) {
        enableDepartBefore = false;
        departDayBefore.setChecked(false);
      }
      if (dateSettings.departDate.isEqual(latestDeparture)) {
        enableDepartAfter = false;
        departDayAfter.setChecked(false);
      }
    }
      
    if (dateSettings.returnDate != null) {
      // If the departure date is the same as the return date,
      // forbid the buttons between the two dates.
      if (dateSettings.departDate != null && dateSettings.returnDate.isEqual(dateSettings.departDate)) {
        enableReturnBefore = false;
        enableDepartAfter = false;
        departDayAfter.setChecked(false);
        returnDayBefore.setChecked(false);
      }
      
      // A return on the last selectable day can't extend one day later.
      if (dateSettings.returnDate.isEqual(calendarAdapter.getLatestSelectableDate())) {
        returnDayAfter.setChecked(false);
        enableReturnAfter = false;
      }
    }
   
    departDayBefore.setEnabled(enableDepartBefore);
    departDayAfter.setEnabled(enableDepartAfter);
    returnDayBefore.setEnabled(enableReturnBefore);
    returnDayAfter.setEnabled(enableReturnAfter);
  }
  
  /**
   * One seventh of the grid width, scaled to 95%. For example, a 700 px width gives 100 px cells
   * that are 95 px tall. The result is 0 before layout, while getWidth is still 0.
   */
  public int calendarCellHeight() {
    int cellWidth = calendar.getWidth() / DAYS_IN_WEEK;
    return (int) (cellWidth * .95f);
  }
  
  /**
   * Maps grid positions to dates through the helper, limits taps to the selectable window, and
   * draws each cell from the activity's intervals and dateSettings.
   */
  private class CalendarAdapter extends BaseAdapter {
    
    Context context;
    
    private CalendarHelper helper;
    
    // This adapter makes all days disabled before this date.
    private LocalDate earliestSelectableDate;
    
    // This adapter makes all days disabled after this date.
    private LocalDate latestSelectableDate;

    public CalendarAdapter(Context context) {
      this.context = context;
      helper = new CalendarHelper(LocalDate.now(), 50);
      earliestSelectableDate = LocalDate.now();
      // The last selectable day is the helper's final date, so taps can't go past the end of the
      // grid.
      latestSelectableDate = helper.getDate(helper.getCount() - 1);
    }

    public int getPosition(LocalDate date) {
      return helper.getPosition(date);
    }

    /**
     * True iff the day given is in the date range selected by the user.
     */
    private boolean isSelectedDay(DateTime dateTime) {
      if (selectedDayRange != null) {
        return selectedDayRange.contains(dateTime);
      } else if (departureDays != null) {
        return departureDays.contains(dateTime);
      } else {
        return false;
      }
    }

    private boolean isSelectedDay(LocalDate day) {
      return isSelectedDay(day.toDateTimeAtStartOfDay(DateTimeZone.UTC));
    }
    
    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }
    
    public LocalDate getEarliestSelectableDate() {
      return earliestSelectableDate;
    }
    
    public void setEarliestSelectableDate(LocalDate earliestSelectableDate) {
      this.earliestSelectableDate = earliestSelectableDate;
    }
    
    public LocalDate getLatestSelectableDate() {
      return latestSelectableDate;
    }

    @Override
    public LocalDate getItem(int position) {
        return helper.getDate(position);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      
      CalendarDayLabel label;
      // Reuses a recycled cell when one is offered. The cell is always a CalendarDayLabel because
      // this adapter creates no other view type.
      if (convertView == null) {
        label = new CalendarDayLabel(context);
      } else {
        label = (CalendarDayLabel) convertView;
      }
      int cellWidth = calendar.getWidth() / DAYS_IN_WEEK;
    
      label.setDrawingCacheBackgroundColor(getResources().getColor(
        R.color.date_range_selected_background));
      label.setWidth(cellWidth);
      label.setHeight(calendarCellHeight());
     
      label.setArrow(arrow);
      label.setReverseArrow(reverseArrow);
      
      LocalDate day = getItem(position);

      DateTime dayTime = day.toDateTimeAtStartOfDay(DateTimeZone.UTC);
      // Indices for which in a month-row this day appears.
      int startOfMonthCellIndex = helper.getPosition(day.withDayOfMonth(1));
      int startOfMonthRow = startOfMonthCellIndex / DAYS_IN_WEEK;
      int startOfMonthCell = startOfMonthCellIndex % DAYS_IN_WEEK;
       
      int startOfNextMonthCellIndex = helper.getPosition(day.withDayOfMonth(1).plusMonths(1));
      int startOfNextMonthRow = startOfNextMonthCellIndex / DAYS_IN_WEEK;
      int startOfNextMonthCell = startOfNextMonthCellIndex % DAYS_IN_WEEK;
       
      // Integer division happens before the conversion to float, so these hold the whole row and
      // column of this cell.
      float dayVerticalCenter = position / DAYS_IN_WEEK;
      float dayHorizontalCenter = position % DAYS_IN_WEEK;
       
      // 3.5 is the horizontal center of the 7-column calendar.
      float monthAbbrHOffset = 3.5f - dayHorizontalCenter;
      // The midpoint of the month's first cell index and the next month's first cell index, in
      // rows. Example: a month starting at index 3 whose next month starts at 34 gives 0.5 * 37 /
      // 7 ≈ 2.64. For the cell at position 10 (row 1, column 3), the offsets are 3.5 − 3 = 0.5
      // columns and 2.64 − 1 = 1.64 rows.
      float monthAbbrVerticalCenter = 
          0.5f * (float)(startOfNextMonthRow * DAYS_IN_WEEK + startOfNextMonthCell
                 + startOfMonthRow * DAYS_IN_WEEK + startOfMonthCell) / DAYS_IN_WEEK;
      float monthAbbrVOffset = monthAbbrVerticalCenter - dayVerticalCenter;

      label.setMonthAbbrHOffset(monthAbbrHOffset);
      label.setMonthAbbrVOffset(monthAbbrVOffset);
        
      boolean isDepartDate = departureDays.contains(dayTime);
      boolean isReturnDate = returnDays.contains(dayTime);
      boolean isSelectedDay = selectedDayRange.contains(dayTime);

      // Mark whether this day lies in the selected range.
      label.setDateSelected(selectedDayRange.contains(dayTime));
      // Mark whether the same day of the previous week lies in the selected range.
      label.setOneWeekAgoSelected(selectedDayRange.contains(dayTime.minusWeeks(1)));
      // Mark whether the previous day lies in the selected range.
      label.setDayToLeftSelected(selectedDayRange.contains(dayTime.minusDays(1)));
      
      // True for the first row of the calendar.
      label.setInPreviousWeek(position < 7); 
      
      label.setTextColor(getResources().getColor(R.color.calendar_day_text)); 
      // Colour precedence: departure days first, then other days in the selected range, then days
      // outside the selectable window, then alternating month shading.
      if (isDepartDate) {
        if (dateSettings.roundTrip)
        {
          label.setBackgroundResource(
          R.color.date_range_selected_background);
        }
        else
        {
          label.setBackgroundResource(
              R.color.selected_date_triangle); 
        }
        // Opaque white in ARGB.
        label.setTextColor(0xFFFFFFFF);
      } else if (isSelectedDay) { 
       label.setBackgroundResource(
           R.color.date_range_selected_background);
        label.setTextColor(0xFFFFFFFF);
      } else {
        if (!isEnabled(position)) {
          label.setBackgroundResource(R.color.disabled_calendar_day);
          label.setTextColor(0xFFFFFFFF);
          
        } else {
          // Alternates shading by month parity. For example, February (2) is even and March (3) is
          // odd.
          if (day.getMonthOfYear() % 2 == 0) {
            label.setBackgroundResource(R.color.even_calendar_month);
          } else {
            label.setBackgroundResource(R.color.odd_calendar_month);
          }
        }
      }
      label.setDepartDate(isDepartDate);
      // The return marker is drawn only for round trips.
      label.setReturnDate(dateSettings.roundTrip && isReturnDate);
      
      label.setTopBorder(helper.isPreviousWeekDifferentMonth(position));
      label.setBottomBorder(helper.isNextWeekDifferentMonth(position));
      label.setLeftBorder(helper.isPreviousDayDifferentMonth(position));
      label.setRightBorder(helper.isNextDayDifferentMonth(position));

      // Android's getMonthString takes a 0-based month while Joda's is 1-based, hence the − 1.
      label.setMonthLabel(android.text.format.DateUtils.getMonthString(day.getMonthOfYear() - 1,
          android.text.format.DateUtils.LENGTH_SHORT));
      
      label.setDayLabel(Integer.toString(day.getDayOfMonth()));
      // Shows the small month name on the first and last day of each month. getMaximumValue gives
      // that month's length, for example 29 in a leap-year February.
      label.setShowSmallMonth(day.getDayOfMonth() == 1 ||
          day.getDayOfMonth() == day.dayOfMonth().getMaximumValue());
      label.setFocusable(!isEnabled(position));
      
      return label;
    }
  
    @Override
    public boolean isEnabled(int position) {
      LocalDate dateAtPosition = helper.getDate(position);
      return (dateAtPosition.compareTo(earliestSelectableDate) >= 0) && 
             (dateAtPosition.compareTo(latestSelectableDate) <= 0);
    }
    @Override
    public int getCount() {
      return helper.getCount();
    }
    
    @Override
    public long getItemId(int position) {
      return position;
    }
  }
}
