/*
 * Lays out one month as a label beside a table of seven-cell week rows, and fills that table for a
 * given day range. setDisplayRange is the entry point: it builds a MonthDisplayHelper for the
 * month and works out which helper rows to show. It then has ensureViews grow or trim the reusable
 * TableRow and CalendarCellView lists to that count, and writes each cell's digit and border
 * flags. Week reads the shared firstRow, helper and rows to turn a displayed row index into real
 * dates and pixel bounds, so getWeek and getWeekCount can only be used after setDisplayRange has
 * run. The month border color is read at draw time by the label's top line and copied into each
 * newly created cell.
 */
package com.evvitra.android.airshop.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.util.Calendars;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A month calendar view: a month label followed by a table of week rows.
 * 
 * The table columns are stretched so that the calendar fills the
 * horizontal space it is given.
 */
public class MonthView extends RelativeLayout {

    private static final String TAG = Logging.createTag("MonthView");
    private static final boolean DEBUG = false;

    private int position; // The month's logical position in a list
    int cellBorderColor;
    int monthBorderColor;

    /**
     * Week start day; it sets both the helper's column order and where the leading start-of-week
     * search lands, so the two stay aligned.
     */
    private Calendars.DayOfWeek startOfWeek = Calendars.DayOfWeek.getFirst();

    private final TableLayout calendar;
    private MonthDisplayHelper helper;
    private TextView label;

    // Range of days to display of this month
    private Calendar firstDay;
    private Calendar lastDay;

    // Row range (first,last) [inclusive] to be rendered in month view
    private int firstRow;
    private int lastRow;
    private List<TableRow> rows; // So we have pointers to rows
    /**
     * Holds every cell in row order, seven per row, so the cell at (displayed row, column) is at
     * index row * 7 + column.
     */
    private ArrayList<CalendarCellView> days; // So we have pointers to days

    void setCellBorderColor(int color) { cellBorderColor = color; }
    private void setMonthBorderColor(int color) { monthBorderColor = color; }

    public MonthView(Context context) {
        this(context, null, 0);
    }

    public MonthView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Only attributes present in the styled set are visited; if a color attribute is absent,
        // its field keeps the int default of 0.
        final TypedArray a = context.obtainStyledAttributes(attrs, 
            R.styleable.MonthView, defStyle, 0);
        if(null != a) {
            final int indexCount = a.getIndexCount();
            for(int i = 0; i < indexCount; i++) {
                final int index = a.getIndex(i);
                switch(index) {
                    // Styleable indices 4 and 5 select the cell and month border colors; any other
                    // index is ignored.
                    case 4:
                        setCellBorderColor(a.getColor(index, 0xffcccccc)); break;
                    case 5:
                        setMonthBorderColor(a.getColor(index, 0xff444444)); break;
                }
            }
            // The TypedArray goes back to the framework here and must not be read afterwards.
            a.recycle();
        }

        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        label = new TextView(context, null, R.attr.calendarDepartureRangeMonthLabelStyle);
        // The label needs an id so the table's RIGHT_OF rule can refer to it.
        label.setId(1 + 0xF00);
        // The border line drawable is already set here, because field initializers run right after
        // the superclass constructor returns.
        label.setCompoundDrawables(null, monthBorderHorizontalLine, null, null);
        addView(label, labelParams);

        calendar = new TableLayout(context);
        calendar.setId(2 + 0xF00);
        RelativeLayout.LayoutParams calendarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        calendarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        calendarParams.addRule(RelativeLayout.RIGHT_OF, label.getId());
        addView(calendar, calendarParams);
    }

    // One pixel high line across the top of the month label
    final Drawable monthBorderHorizontalLine = new ShapeDrawable(new Shape() {

        @Override
        public void draw(Canvas canvas, Paint paint) {
            // Draws a one-pixel-high rectangle across the clip width in the month border color
            // read at draw time, so a later color change shows on the next draw; save and restore
            // keep the translation from affecting other drawing.
            final Rect bounds = canvas.getClipBounds();
            canvas.save();
            canvas.translate(bounds.left, 0f);
            paint.setColor(monthBorderColor);
            canvas.drawRect(0f, 0f, bounds.width(), 1f, paint);
            canvas.restore();
        }
    });

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    //==========================================================================================

    private int ensureViews(int neededRows) {

        // Reuses existing rows and cells, adding or removing whole rows at the end until exactly
        // neededRows rows of seven cells remain, and returns the row count; for example, going
        // from 6 rows to 4 removes the last two rows and the last 14 cells.
        if(null == rows) {
            rows = new ArrayList<TableRow>(neededRows);
        }
        if(null == days) {
            days = new ArrayList<CalendarCellView>(7 * neededRows);
        }

        // Already the right size, so nothing is rebuilt.
        if(rows.size() == neededRows && days.size() == 7 * neededRows)
            return rows.size();

        // Need to add rows or calendar cells
        if(rows.size() < neededRows) {
            for(int r=rows.size(); r<neededRows; r++) {
                TableRow tr = new TableRow(getContext());

                for(int d=0; d<7; d++) {
                    CalendarCellView day = new CalendarCellView(getContext(), null, R.attr.calendarDepartureRangeCellStyle);
                    day.setBorderColor(monthBorderColor);

                    tr.addView(day, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    // The cell text starts as a running index; setDisplayRange overwrites it for
                    // every displayed cell.
                    int dayNum = r * 7 + d;
                    day.setText(String.valueOf(dayNum));
                    days.add(day);
                }

                calendar.addView(tr, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                calendar.setStretchAllColumns(true);
                calendar.setShrinkAllColumns(true);
                rows.add(tr);
            }
        }

        // Need to remove rows
        while(rows.size() > neededRows) {
            // Each removed row is emptied of its cells and detached from the table; the matching
            // cells are trimmed from the end of days below, which keeps the seven-per-row indexing
            // intact.
            TableRow row = rows.remove(rows.size() - 1);
            row.removeAllViews();
            calendar.removeView(row);
        }
        while(days.size() > (7 * neededRows)) {
            days.remove(days.size() - 1);
        }

        // With zero rows the table stops stretching and shrinking its columns.
        if(rows.size() == 0) {
            calendar.setStretchAllColumns(false);
            calendar.setShrinkAllColumns(false);
        }

        return rows.size();
    }

    @Override
    public String toString() {
        return "MonthView [label=" + label + ", firstDay="
                + Calendars.toShortDate(firstDay) + ", lastDay="
                + Calendars.toShortDate(lastDay) + ", firstRow=" + firstRow
                + ", lastRow=" + lastRow + ", rows=" + rows
                + ", days=" + days + "]";
    }

    public Week getWeek(int weekNum) {
        // Valid indices run from 0 to getWeekCount() - 1.
        if(weekNum >= rows.size() || weekNum < 0) {
            throw new RuntimeException("Invalid weekNum");
        }

        return new Week(weekNum);
    }

    public int getWeekCount() {
        return rows.size();
    }

    public Calendar getFirstDay() {
        return firstDay;
    }

    public Calendar getLastDay() {
        return lastDay;
    }

    /** Sets calendar month view to display the given date range. */
    public void setDisplayRange(Calendar firstDay, int endDay, boolean partialWeeks) {
        // An endDay below 1 means the whole month; otherwise the range ends on that day of the
        // month, and lastDay is that day in the same month.
        Calendar monthStart = Calendars.dateOnly(firstDay);

        boolean fullMonth = (endDay < 1);
        if(fullMonth) {
            endDay = monthStart.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        // Set calendar display range of month
        this.firstDay = monthStart;
        Calendar mlastDay = Calendars.copyOf(monthStart);
        mlastDay.set(Calendar.DAY_OF_MONTH, endDay);
        this.lastDay = mlastDay;

        // Start from the first start-of-week day on or before the month start
        Calendar first = Calendars.copyOf(monthStart);
        Calendars.movePrevious(first, startOfWeek);

        // End on the last day of the week after the month day range
        Calendar last = Calendars.copyOf(monthStart);
        last.set(Calendar.DAY_OF_MONTH, endDay);
        Calendars.moveNext(last, startOfWeek.prev());

        helper = new MonthDisplayHelper(monthStart.get(Calendar.YEAR), monthStart.get(Calendar.MONTH), startOfWeek.intValue());
        // Rows are helper row numbers for this month's grid; firstRow is the row holding
        // monthStart's day of the month.
        firstRow = helper.getRowOf(monthStart.get(Calendar.DAY_OF_MONTH));

        Calendar startOfWeek = Calendars.copyOf(monthStart);
        Calendars.moveNext(startOfWeek, Calendars.DayOfWeek.getLast());

        // With partialWeeks, a leading week that begins in the previous month is skipped: if the
        // range starts on the 1st, a Wednesday, with Sunday-start weeks, first falls in the prior
        // month, so row 0 is dropped and first moves ahead seven days to match.
        if(partialWeeks) {
            if(first.get(Calendar.MONTH) != monthStart.get(Calendar.MONTH)) {
                firstRow += 1;

                //starts on a new row, we need to first hide the first row of cells
                Calendars.addDays(first, 7);
            }
        }

        Calendar current = Calendars.copyOf(first);
        lastRow = helper.getRowOf(endDay);

        // If the range end lies in the skipped first row, totalRows is 0, ensureViews removes
        // every row and the label is hidden.
        int totalRows = 1 + lastRow - firstRow;

        int displayedRows  = ensureViews(totalRows);

        if(displayedRows == 0) {
            label.setVisibility(GONE);
        } else {
            label.setVisibility(VISIBLE);
        }

        CharSequence monthHeaderStr = DateFormat.format("MMM", monthStart);
        label.setText(monthHeaderStr);

        for(int r=firstRow; r<=lastRow; r++) {
            int[] dates = helper.getDigitsForRow(r);
            for(int i=0; i < dates.length; i++) {
                CalendarCellView date = days.get(((r-firstRow) * 7) + i);
                // The border flags trace the edge between months, using day 1's cell and the cell
                // after the month's last day as the places where a month begins.
                int firstOfThisMonthRow = helper.getRowOf(1);
                int firstOfThisMonthCol = helper.getColumnOf(1);

                int lastOfThisMonthCol = helper.getColumnOf(helper.getNumberOfDaysInMonth());
                // The next month starts on the following row only when the last day sits in column
                // 6, since lastOfThisMonthCol / 6 is 1 only then; its column wraps with modulo 7.
                int firstOfNextMonthRow = helper.getRowOf(helper.getNumberOfDaysInMonth()) + (lastOfThisMonthCol/6);
                int firstOfNextMonthCol = (lastOfThisMonthCol+1)%7;

                boolean left = false;
                boolean top = false;

                // A left border marks a month's first cell unless it is in column 0. Top borders
                // run along day 1's row from its column on, along the next row before that column,
                // and along the next month's first row from its column on; with day 1 at row 0,
                // column 3, the top edge covers row 0 columns 3 to 6 and row 1 columns 0 to 2.
                if( i > 0 && ( r==firstOfThisMonthRow && i==firstOfThisMonthCol
                             || r==firstOfNextMonthRow && i==firstOfNextMonthCol))
                    left = true;
                if( r==firstOfThisMonthRow && i>=firstOfThisMonthCol
                      || r==(firstOfThisMonthRow+1) && i<firstOfThisMonthCol
                      || r==firstOfNextMonthRow && i>=firstOfNextMonthCol)
                    top = true;
                date.setBorder(left, top, false, false);

                // current advances one day per cell from first, so it tracks the date each cell
                // stands for; cells before the range start are blank, and cells past the range end
                // are blank only for a partial range, so a full month shows the helper's
                // next-month digits in its last row.
                if(current.before(monthStart) || (current.after(mlastDay) && !fullMonth)) {
                    date.setText(""); // Nothing to display
                } else {
                    date.setText(String.valueOf(dates[i]));
                }
                current.add(Calendar.DATE, 1);
            }
        }

        // Requests a redraw so the new text and borders appear.
        invalidate();
    }

    //==========================================================================================

    public class Week {
        int top;
        int bottom;
        Calendar firstDate;
        Calendar lastDate;

        Week(int i) {
            // i counts displayed rows, so adding firstRow gives the helper row.
            int r = i + firstRow;

            int year = helper.getYear();
            int month = helper.getMonth();
            int[] dates = helper.getDigitsForRow(r);
            TableRow rowView = MonthView.this.rows.get(i);

            // These are the row view's pixel edges, meaningful only after layout has run.
            top = rowView.getTop();
            bottom = rowView.getBottom();

            // Get the first day of the row
            Calendar c = Calendar.getInstance();

            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            // The day is pinned to 1 before any month shift, so add starts from a day every month
            // has.
            c.set(Calendar.DATE, 1);

            // Only row 0 can start in the previous month: when its first digit exceeds its last,
            // as in 29 30 31 1 2 3 4, the first date is the 29th of the prior month.
            if(r == 0) {
                // The row spans a month boundary when its first digit is larger than its last
                boolean possibleDay1 = dates[0] > dates[6];
                if(possibleDay1) {
                    c.add(Calendar.MONTH, -1);
                }
            }
            c.set(Calendar.DATE, dates[0]);
            firstDate = Calendars.dateOnly(c);

            //then find the end date
            c = Calendars.dateOnly(Calendar.getInstance());
            // set the calendar as we did for the first date.
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DATE, 1);
            // derive the last date that way if needed to slide month (same as above)
            if(r > 0) {
                boolean possibleDay1 = (dates[0] > dates[6]);
                if(possibleDay1) {
                    c.add(Calendar.MONTH, 1);
                }
            }
            c.set(Calendar.DATE, dates[6]); // Apply real date
            lastDate = Calendars.dateOnly(c);
        }

        public Calendar getFirstDay() {
            return firstDate;
        }

        public Calendar getLastDay() {
            return lastDate;
        }

        public int getRowTop() {
            return top;
        }

        public int getRowBottom() {
            return bottom;
        }

        public MonthView getMonth() {
            return MonthView.this;
        }

        @Override
        public String toString() {
            return "Week [firstDate=" + Calendars.toShortDate(firstDate)
                    + ", lastDate=" + Calendars.toShortDate(lastDate) +
                    "]";
        }
    }

}
