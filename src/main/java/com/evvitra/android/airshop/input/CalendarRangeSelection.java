/*
 * Lets the user pick a departure window by scrolling a list of month views under a fixed marker.
 * The week nearest the marker's top sets a 35-day range that starts on that week's first day and
 * is kept inside the adapter's valid dates. onCreate arms a global-layout listener. Once the list
 * and marker are measured, the listener builds the adapter and scrolls to start's month, and on a
 * later layout it snaps start's week to the marker. After that the scroll listener recomputes the
 * range while scrolling and snaps it when scrolling stops. Done returns the range as a
 * DatesParcel.
 */
package com.evvitra.android.airshop.input;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvitra.android.airshop.DateUtils;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.activity.BaseListActivity;
import com.evvitra.android.airshop.input.calendar.CalendarDaysHeader;
import com.evvitra.android.airshop.input.calendar.MonthView;
import com.evvitra.android.airshop.input.calendar.MonthView.Week;
import com.evvitra.android.airshop.util.Calendars;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.LocalDate;

public class CalendarRangeSelection extends BaseListActivity {
  /**
   * Start of week used by the adapter to widen its visible bounds to whole weeks; fixed once when
   * the class loads.
   */
  private static final Calendars.DayOfWeek startOfWeek = Calendars.DayOfWeek.getFirst();
  private static final boolean DEBUG = false;
  private static final String TAG = Logging.createTag("CalendarRangeSelection");
  private static final String EXTRA_DATE_SETTINGS = "dateSettings";

  /**
   * Date whose week is snapped to the marker after the adapter is built; onStart sets it from the
   * intent's window start, or to today when that start is null.
   */
  private Calendar start;

  private Button done;
  private ImageView selection;
  private int listHeight;
  private int selectionHeight;
  private TextView rangeSelectionText;
  private ListView listView;
  private ViewTreeObserver listViewTreeObserver;
  private YearCalendarAdapter adapter;
  /**
   * States of the global-layout listener: build the adapter, then snap start's week, then do
   * nothing. Written in onCreate and inside the listener, read in the listener.
   */
  private static final int LAYOUT_LISTENER_IDLE = 0;
  private static final int LAYOUT_SETUP_ADAPTER = 1;
  private static final int LAYOUT_SNAP_TO_RANGE = 2;
  private volatile int layoutState = LAYOUT_LISTENER_IDLE;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.calendar_range_picker);
    rangeSelectionText = (TextView) findViewById(R.id.month_range_selection);
    selection = (ImageView) findViewById(R.id.calendar_range_selection);
    selectionHeight = selection.getMeasuredHeight();
    done = (Button) findViewById(R.id.done);


    listView = getListView();

    listView.setDivider(null);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    listView.setClickable(false);
    listView.setFadingEdgeLength(40);
    listView.setFocusableInTouchMode(true);
    listView.requestFocusFromTouch();
    setListAdapter(adapter);
    // The adapter needs the measured heights of the list and the marker, which exist only after a
    // layout pass, so building it is left to the layout listener.
    layoutState = LAYOUT_SETUP_ADAPTER;

    // Registered on the root view's tree, so it fires for every global layout of the screen; it
    // stays registered and simply does nothing once idle.
    listViewTreeObserver = listView.getRootView().getViewTreeObserver();
    listViewTreeObserver.addOnGlobalLayoutListener(new ListViewLayoutListener());

    done.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Done has no effect until a scroll or snap has set both ends of the range.
        if (rangeFirst == null || rangeLast == null) {
          return;
        }
        Intent result = new Intent();
        DatesParcel settings = new DatesParcel();
        // Date.getYear counts from 1900 and getMonth is zero-based, while LocalDate takes the full
        // year and a 1-based month, so getMonth 0 becomes month 1.
        settings.calendarWindowStart = new LocalDate(rangeFirst.getYear() + 1900, rangeFirst.getMonth() + 1, rangeFirst.getDate());
        settings.calendarWindowEnd = new LocalDate(rangeLast.getYear() + 1900, rangeLast.getMonth() + 1, rangeLast.getDate());
        result.putExtra(EXTRA_DATE_SETTINGS, settings);
        setResult(RESULT_OK, result);
        finish();
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();

    Intent starter = getIntent();
    // onStart runs before the first layout pass, so start is set by the time the layout listener
    // calls setSelection and findWeekContainingDate.
    DatesParcel params = (DatesParcel) starter.getParcelableExtra(EXTRA_DATE_SETTINGS);
    LocalDate startDate = params.calendarWindowStart;
    if (startDate == null) {
      start = Calendars.today();
    } else {
      start = Calendars.fromDate(params.calendarWindowStart.toDate());
    }

  }

  /**
   * Counts whole months from the first valid month, the list's first month row after the header at
   * position 0, to start's month, and scrolls start's month to the top. Only the MONTH field is
   * compared, so the loop ends within 12 steps. Example: first valid in March, start in May gives
   * position 3.
   */
  private void setSelection(Calendar start) {
    // TODO this could probably calculated by some kind of math
    if (adapter != null) {
      Calendar date = Calendars.copyOf(adapter.getFirstValid());
      int pos = YearCalendarAdapter.FIRST_MONTH_POSITION;
      while (date.get(Calendar.MONTH) != start.get(Calendar.MONTH)) {
        date.add(Calendar.MONTH, 1);
        pos += 1;
      }
      listView.setSelection(pos);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Requests a layout pass, which drives the layout listener into its next state.
    listView.requestLayout();
    // Each resume installs a new listener, so live range updates stay off until scrolling next
    // comes to rest.
    listView.setOnScrollListener(new ScrollListener());
  }

  /**
   * Searches only the month rows currently attached to the list. A match includes the view's first
   * day and excludes its last, and null means no attached month shows the date.
   */
  public MonthView findMonth(Calendar date) {
    for (int i = 0; i < listView.getChildCount(); ++i) {
      View child = listView.getChildAt(i);
      if (child instanceof MonthView) {
        MonthView view = (MonthView) child;
        if (date.equals(view.getFirstDayInView())
            || date.after(view.getFirstDayInView()) && date.before(view.getLastDayInView())) {
          return view;
        }
      }
    }
    return null;
  }

  /**
   * Checks the month's shown days first, then its weeks, with both bounds inclusive. Returns null
   * when the month holding the date is not laid out yet, which makes the snap state retry on the
   * next layout.
   */
  Week findWeekContainingDate(Calendar date) {
    for (int i = 0; i < listView.getChildCount(); ++i) {
      View child = listView.getChildAt(i);
      if (child instanceof MonthView) {
        MonthView month = (MonthView) child;
        if (!(date.before(month.getFirstDayInView()) || month.getLastDayInView().before(date))) {
          for (int j = 0; j < month.getWeekCount(); ++j) {
            Week week = month.getWeek(j);
            if (!(date.before(week.getFirstDay()) || date.after(week.getLastDay()))) {
              return week;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Picks, from attached month rows that overlap the marker vertically, the week row whose top is
   * nearest the marker's top; null when no month overlaps.
   */
  Week findClosestWeekToSelectionTop() {
    int selectionTop = selection.getTop();
    int selectionBottom = selection.getBottom();
    int minDistanceTop = Integer.MAX_VALUE;
    Week closest = null;
    for (int i = 0; i < listView.getChildCount(); ++i) {
      View child = listView.getChildAt(i);
      if (child != null && child.getVisibility() != View.GONE && child instanceof MonthView) {
        MonthView currentMonth = (MonthView) child;
        // The list's top is added so month edges can be compared with the marker's top and bottom.
        int monthTop = listView.getTop() + currentMonth.getTop();
        int monthBottom = listView.getTop() + currentMonth.getBottom();
        if (monthBottom < selectionTop) {
          continue;
        }
        // Children are in list order, so once a month starts below the marker, every later one
        // does too.
        if (monthTop > selectionBottom) {
          break;
        }
        for (int j = 0; j < currentMonth.getWeekCount(); ++j) {
          Week currentWeek = currentMonth.getWeek(j);
          int weekTop = currentMonth.getTop() + currentWeek.getRowTop();
          int distanceTop = Math.abs(weekTop - selectionTop);
          // A strict comparison keeps the earlier week when two rows are equally near.
          if (distanceTop < minDistanceTop) {
            minDistanceTop = distanceTop;
            closest = currentWeek;
          }
        }
      }
    }
    return closest;
  }

  private void updateSelectedRange(boolean snapSelection) {
    Week week = findClosestWeekToSelectionTop();
    if (week != null) {
      updateSelectedRange(week, snapSelection);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void updateSelectedRange(Week week, boolean snapSelection) {
    int selectionTop = selection.getTop();
    MonthView month = week.getMonth();

    if (week != null) {
      Calendar firstDay = DateUtils.atMidnight(week.getFirstDay());
      Calendar lastDay = DateUtils.copyDate(firstDay);
      // Adding 34 days gives 35 days counting both ends; a week starting on the 2nd of a 30-day
      // month ends on the 6th of the next month.
      lastDay.add(Calendar.DAY_OF_MONTH, 34);
      if (lastDay.after(adapter.getLastVisible())) {
        lastDay = adapter.getLastVisible();
      }
      if (snapSelection) {
        // The tag is the adapter position set in getView. With the marker top at 300 and the week
        // row at 120 inside its month, the month is placed 180 pixels from the list top, so the
        // row lines up with the marker.
        int position = (Integer) month.getTag();
        listView.setSelectionFromTop(position, selectionTop - week.getRowTop());
      }
      rangeFirst = firstDay.getTime();
      rangeLast = lastDay.getTime();
      // The week may begin before today or end past the last valid day, so both ends are clamped
      // to the valid bounds.
      if (rangeFirst.before(adapter.getFirstValid().getTime())) {
        rangeFirst = adapter.getFirstValid().getTime();
      }
      if (rangeLast.after(adapter.getLastValid().getTime())) {
        rangeLast = adapter.getLastValid().getTime();
      }
      updateDisplayedDates(rangeFirst, rangeLast);
    }
  }

  private void updateDisplayedDates(Date first, Date last) {
    Calendar startCal = Calendar.getInstance();
    startCal.setTime(first);
    Calendar endCal = Calendar.getInstance();
    endCal.setTime(last);
    // Builds a two-line label: the departure_range text, then the formatted range, with everything
    // from the newline on shown bold at 1.2 times the size.
    rangeSelectionText.setText(getResources().getString(R.string.departure_range));
    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(getResources().getString(R.string.departure_range));
    StyleSpan bold = new StyleSpan(Typeface.BOLD);
    RelativeSizeSpan larger = new RelativeSizeSpan(1.2f);
    int dateStart = spanBuilder.length();
    spanBuilder.append("\n").append(DateUtils.formatDateRange(this, startCal, endCal, DateUtils.SHORT_DATE_FORMAT));
    spanBuilder.setSpan(larger, dateStart, spanBuilder.length(), 0);
    spanBuilder.setSpan(bold, dateStart, spanBuilder.length(), 0);
    rangeSelectionText.setText(spanBuilder);
  }

  /**
   * Fifteen rows: a header at position 0, thirteen months at positions 1 to 13, and a footer at
   * position 14. The months run from today's month through the month twelve months later.
   */
  public static class YearCalendarAdapter extends BaseAdapter {
    private static final int MONTHS = 13;
    private static final int TYPE_MONTH = 0;
    private static final int TYPE_MONTH_HEADER = 1;
    private static final int TYPE_MONTH_FOOTER = 2;
    private static final int HEADER_POSITION = 0;
    private static final int FIRST_MONTH_POSITION = 1;
    private static final int LAST_MONTH_POSITION = 13;
    private static final int FOOTER_POSITION = 14;
    private final Calendar firstValidDate;
    private final Calendar lastValidDate;
    private final Calendar firstVisibleDate;
    private final Calendar lastVisibleDate;
    private Context context;
    private int listHeight;
    private int selectionHeight;

    @Override
    public int getCount() {
      return MONTHS + 2;
    }

    @Override
    public int getItemViewType(int position) {
      // Positions 1 to 13 are months, 0 is the header, and any other position is treated as the
      // footer.
      if (position > HEADER_POSITION && position < FOOTER_POSITION) {
        return TYPE_MONTH;
      } else if (position == HEADER_POSITION) {
        return TYPE_MONTH_HEADER;
      }
      return TYPE_MONTH_FOOTER;
    }

    @Override
    public int getViewTypeCount() {
      return 3;
    }

    @Override
    public Object getItem(int position) {
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    public YearCalendarAdapter(Context context, int listHeight, int selectionHeight) {
      this.context = context;
      this.listHeight = listHeight;
      this.selectionHeight = selectionHeight;
      // The valid range runs from today to the same day twelve months on.
      firstValidDate = Calendars.today();
      lastValidDate = DateUtils.copyDate(firstValidDate);
      lastValidDate.add(Calendar.MONTH, 12);
      firstVisibleDate = Calendars.copyOf(firstValidDate);
      // Visible bounds are whole weeks around the valid bounds: back to startOfWeek for the first,
      // on to startOfWeek for the last, so the week holding today is shown and can be picked.
      Calendars.movePrevious(firstVisibleDate, startOfWeek);
      lastVisibleDate = Calendars.copyOf(lastValidDate);
      Calendars.moveNext(lastVisibleDate, startOfWeek);
    }

    public Calendar getFirstValid() {
      return firstValidDate;
    }

    public Calendar getLastValid() {
      return lastValidDate;
    }

    public Calendar getFirstVisible() {
      return firstVisibleDate;
    }

    public Calendar getLastVisible() {
      return lastVisibleDate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v;
      switch (getItemViewType(position)) {
        case TYPE_MONTH: {
          MonthView view;
          if (convertView != null) {
            view = (MonthView) convertView;
            v = view;
          } else {
            view = new MonthView(context, null, R.attr.calendarDepartureRangeStyle);
            v = view;
            view.setClickable(false);
            view.setFocusable(false);
          }
          // The first month row starts at the first visible day, the start of the week holding
          // today, so that whole week is drawn.
          if (position == FIRST_MONTH_POSITION) {
            Calendar c = Calendars.copyOf(firstVisibleDate);
            view.setDisplayRange(c, 0, false);
          } else if (position == LAST_MONTH_POSITION) {
            int lastDay = lastValidDate.get(Calendar.DAY_OF_MONTH);
            Calendar c = Calendars.copyOf(lastValidDate);
            c.set(Calendar.DATE, 1);
            view.setDisplayRange(c, lastDay, true);
          } else {
            // Other rows show the whole month that lies (position minus 1) months after today's
            // month; position 5 shows the month four months after today's.
            Calendar c = Calendars.copyOf(firstValidDate);
            c.add(Calendar.MONTH, position - FIRST_MONTH_POSITION);
            c.set(Calendar.DAY_OF_MONTH, 1);
            view.setDisplayRange(c, 0, true);
          }
          // Read back by updateSelectedRange to scroll this row into place when snapping.
          view.setTag(position);
        }
        break;
        case TYPE_MONTH_HEADER: {
          // Header and footer each take half the list height left over by the marker, so the first
          // and last months can scroll level with the marker. Integer division: list 800 and
          // marker 101 give 349.
          float headerHeight = (listHeight - selectionHeight) / 2;
          LinearLayout header = new LinearLayout(context);
          header.setOrientation(LinearLayout.HORIZONTAL);
          header.setGravity(Gravity.BOTTOM);
          TextView filler = new TextView(context, null, R.attr.calendarDepartureRangeMonthLabelStyle);

          header.addView(filler, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          header.addView(new CalendarDaysHeader(context), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) headerHeight));
          header.setTag(position);
          v = header;
        }
        break;
        case TYPE_MONTH_FOOTER: {
          float footerHeight = (listHeight - selectionHeight) / 2;
          View view = new View(context);
          view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) footerHeight));
          view.setTag(position);
          v = view;
        }
        break;
        default:
          throw new IllegalStateException(getItemViewType(position) + " is not a valid view type");
      }
      return v;
    }
  }

  private final class ScrollListener implements AbsListView.OnScrollListener {
    boolean updateOnScrollEnabled;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      // The first time scrolling stops, live updates are switched on; each time it stops, the
      // nearest week is snapped to the marker.
      if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
        updateOnScrollEnabled = true;
        updateSelectedRange(true);
      }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      // While scrolling, the range label follows the marker without moving the list.
      if (updateOnScrollEnabled) {
        updateSelectedRange(false);
      }
    }
  }

  private class ListViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    @Override
    public void onGlobalLayout() {

      switch (layoutState) {
        case LAYOUT_SETUP_ADAPTER: {

          // The list has been laid out by now, so these heights are real and can size the
          // adapter's header and footer.
          listHeight = listView.getMeasuredHeight();
          selectionHeight = selection.getMeasuredHeight();

          adapter = new YearCalendarAdapter(CalendarRangeSelection.this, listHeight, selectionHeight);
          setListAdapter(adapter);
          // Scrolling to start's month lays out its rows, so the next layout pass can find start's
          // week.
          setSelection(start);
          layoutState = LAYOUT_SNAP_TO_RANGE;
        }
        break;

        case LAYOUT_SNAP_TO_RANGE: {
          if (start != null) {
            Week week = findWeekContainingDate(start);
            if (week != null) {
              // The listener goes idle only after start's week is found; until then each layout
              // pass tries again.
              updateSelectedRange(week, true);
              layoutState = LAYOUT_LISTENER_IDLE;
            }
          }

        }
        break;

        case LAYOUT_LISTENER_IDLE:
        default:
          break;
      }
    }

  }

  /**
   * The chosen range; null until the first snap or scroll update, and both ends lie within the
   * adapter's valid dates.
   */
  private Date rangeFirst;
  private Date rangeLast;
}
