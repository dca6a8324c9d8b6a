/*
 * Lays out one month as a short month label at the top left with a table of week rows to its
 * right, each row holding seven cells. setDisplayRange is the main entry: it works out the date
 * span, asks MonthDisplayHelper for the month's grid of rows and columns, resizes the table
 * through ensureViews, then fills in each cell's number, weekend style and the borders that
 * outline where the month starts and ends. getWeek then reads a shown row back as a Week with its
 * dates and pixel bounds. getWeek and getWeekCount need setDisplayRange to have run first, because
 * rows is only created in ensureViews and only setDisplayRange calls it.
 */
package com.evvitra.android.airshop.input.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.util.Calendars;
import com.evvitra.android.airshop.view.CalendarCellView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthView extends RelativeLayout 
{

    private static final String TAG = Logging.createTag("MonthView");

    private static final boolean DEBUG = false;

    /**
     * Holds one TableRow per displayed week; ensureViews adds rows to it and removes them in step
     * with the rows list.
     */
    private final TableLayout calendar;
    private TextView label;
    /**
     * rows and days are created lazily by ensureViews and kept in step: days holds the cells row
     * after row, so the cell at row r, column c is at index r * 7 + c, and days always has seven
     * entries per row.
     */
    private List<TableRow> rows;
    private ArrayList<CalendarCellView> days;
    /**
     * firstDay is the date passed to setDisplayRange with its time dropped, which need not be the
     * 1st; lastDay is the same month at the end day.
     */
    private Calendar firstDay;
    private Calendar lastDay;
    /**
     * Start and end of the displayed span, derived from firstDay and the end day through
     * Calendars.movePrevious and moveNext, with the start advanced one week when a leading row is
     * skipped.
     */
    private Calendar firstDisplayed;
    private Calendar lastDisplayed;
    private MonthDisplayHelper helper;
    /**
     * Helper grid rows of firstDay and the end day; view row 0 shows helper row firstRow.
     */
    private int firstRow;
    private int lastRow;

    private int position;
    
    private Calendars.DayOfWeek startOfWeek = Calendars.DayOfWeek.getFirst();

    int cellBorderColor;

    /**
     * Each new cell takes this color in ensureViews, and monthBorderHorizontalLine reads it each
     * time it draws.
     */
    int monthBorderColor;

    /**
     * Grows or shrinks the table to exactly weeksRequired rows of seven cells and returns the
     * resulting row count; when the sizes already match it returns at once without touching any
     * view. For example, going from 6 weeks to 4 removes the last two rows from the table and the
     * last 14 cells from days.
     */
    private int ensureViews(int weeksRequired)
    {
        if (rows == null)
        {
            rows = new ArrayList<TableRow>(weeksRequired);
        }

        int daysRequired = weeksRequired * 7;

        if (days == null)
        {
            days = new ArrayList<CalendarCellView>(daysRequired);
        }

        if ((rows.size() == weeksRequired) && (days.size() == daysRequired))
        {
            return rows.size();
        }

        if (rows.size() < weeksRequired)
        {
            for (int i = rows.size(); i < weeksRequired; i++)
            {
                TableRow tr = new TableRow(getContext());

                for (int j = 0; j < 7; j++)
                {
                    // A new cell's text is a placeholder index; setDisplayRange overwrites the
                    // text of every cell in the rows it shows.
                    CalendarCellView day = new CalendarCellView(getContext(), null, R.attr.calendarDepartureRangeCellStyle);

                    day.setBorderColor(monthBorderColor);
                    // -2 is WRAP_CONTENT and, below, -1 is MATCH_PARENT, so each row fills the
                    // table's width while the stretch and shrink settings size the seven columns
                    // to fit it.
                    tr.addView(day, -2, -2);

                    int index = i * 7 + j;

                    day.setText(String.valueOf(index));
                    days.add(day);
                }

                calendar.addView(tr, -1, -2);

                calendar.setStretchAllColumns(true);
                calendar.setShrinkAllColumns(true);

                rows.add(tr);
            }
        }

        // Remove extra rows if they aren't needed
        while (rows.size() > weeksRequired)
        {
            TableRow row = rows.remove(rows.size() - 1);

            // The row's cells are detached before the row leaves the table; the loop below drops
            // the matching cells from days, since they are the last ones that were added.
            row.removeAllViews();
            calendar.removeView(row);
        }

        // Remove extra days if they aren't needed
        while (days.size() > daysRequired)
        {
            days.remove(days.size() - 1);
        }

        // With no rows left, column stretching and shrinking are switched off until rows are added
        // again.
        if (rows.size() == 0)
        {
            calendar.setStretchAllColumns(false);
            calendar.setShrinkAllColumns(false);
        }

        return rows.size();
    }

    public MonthView(Context context)
    {
        this(context, null, 0);
    }

    public MonthView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MonthView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Only attributes present in the set are visited, so a border color that is not given
        // keeps its field's default of 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MonthView, defStyle, 0);

        if (a != null)
        {
            final int attrCount = a.getIndexCount();
            for (int i = 0; i < attrCount; ++i)
            {
                final int ai = a.getIndex(i);

                // Indices into R.styleable.MonthView
                switch (ai)
                {
                case 4:
                    setCellBorderColor(a.getColor(ai, 0xFFCCCCCC));
                    break;

                case 5:
                    setMonthBorderColor(a.getColor(ai, 0xFF444444));
                    break;
                default:
                    break;
                }
            }

            a.recycle();
        }

        // Create the label element
        // this is the little month name that appears once at the top left of
        // each month
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(-2, -2);
        layout.addRule(ALIGN_PARENT_LEFT);
        layout.addRule(ALIGN_PARENT_TOP);

        // monthBorderHorizontalLine is a field initialiser, so it has already been built when this
        // constructor body runs and can be attached to the label here.
        label = new TextView(context, null, R.attr.calendarDepartureRangeMonthLabelStyle);

        // The fixed id lets the table below be placed RIGHT_OF the label.
        label.setId(3841);
        label.setCompoundDrawables(null, monthBorderHorizontalLine, null, null);
        addView(label, layout);

        // Create the container for the days, placed to the right of the label
        calendar = new TableLayout(context);
        calendar.setId(3842);

        layout = new RelativeLayout.LayoutParams(-2, -2);
        layout.addRule(ALIGN_PARENT_TOP);
        layout.addRule(RIGHT_OF, label.getId());
        addView(calendar, layout);
    }

    
    public void setPosition(int position)
    {
        this.position = position;
    }
    
    public int getPosition()
    {
        return position;
    }
    
    @Override
    public String toString()
    {
        return "MonthView [label=" + label + ", firstDay=" + Calendars.toShortDate(firstDay)
                + ", lastDay=" + Calendars.toShortDate(lastDay) + ", firstRow=" + firstRow
                + ", lastRow=" + lastRow + ", rows=" + rows + ", days=" + days + "]";
    }

    void setCellBorderColor(int color)
    {
        cellBorderColor = color;
    }

    private void setMonthBorderColor(int color)
    {
        monthBorderColor = color;
    }

    final Drawable monthBorderHorizontalLine = new ShapeDrawable(new Shape() {
        @Override
        public void draw(Canvas canvas, Paint paint)
        {
            Rect bounds = canvas.getClipBounds();
            // The save and restore pair keeps the translation from affecting anything drawn on the
            // canvas afterwards.
            canvas.save();

            //Define the area in which the drawing can be performed
            canvas.translate(bounds.left, 0);

            //Set the color of the paint...
            paint.setColor(monthBorderColor);

            //Finally draw a rectangle
            canvas.drawRect(0, 0, bounds.width(), 1, paint);
            canvas.restore();
        }
    });

    /**
     * weekNum counts shown rows, so 0 is the first displayed row and not helper row 0; any index
     * outside the current rows throws.
     */
    public Week getWeek(int weekNum)
    {
        if (weekNum >= rows.size() || weekNum < 0)
        {
            throw new RuntimeException("Invalid weekNum");
        }
        return new Week(weekNum);
    }

    public int getWeekCount()
    {
        return rows.size();
    }

    public Calendar getFirstDayOfMonth()
    {
        return firstDay;
    }

    public Calendar getLastDayOfMonth()
    {
        return lastDay;
    }

    public Calendar getFirstDayInView()
    {
        return firstDisplayed;
    }

    public Calendar getLastDayInView()
    {
        return lastDisplayed;
    }

    /**
     * Shows the month of forDate from forDate's day through endDay; an endDay below 1 means the
     * month's last day, and it also lets cells of the next month in the last row show their
     * numbers. The steps run in order: dates and span first, then the helper grid and row range,
     * then ensureViews, then the cells, so that the cell loop can index days by row.
     */
    public void setDisplayRange(Calendar forDate, int endDay, boolean skipPreviousMonthDays)
    {
        forDate = Calendars.dateOnly(forDate);

        boolean displayFullMonth = false;

        if (endDay < 1)
        {
            endDay = forDate.getActualMaximum(Calendar.DAY_OF_MONTH);
            displayFullMonth = true;
        }

        this.firstDay = forDate;

        Calendar lastDay = Calendars.copyOf(forDate);

        lastDay.set(Calendar.DAY_OF_MONTH, endDay);

        this.lastDay = lastDay;

        firstDisplayed = Calendars.copyOf(forDate);

        Calendars.movePrevious(firstDisplayed, startOfWeek);

        lastDisplayed = Calendars.copyOf(forDate);

        lastDisplayed.set(Calendar.DAY_OF_MONTH, endDay);

        Calendars.moveNext(lastDisplayed, startOfWeek.prev());

        helper = new MonthDisplayHelper(forDate.get(Calendar.YEAR), forDate.get(Calendar.MONTH),
                startOfWeek.intValue());

        firstRow = helper.getRowOf(forDate.get(Calendar.DAY_OF_MONTH));

        Calendar firstLastDayOfWeek = Calendars.copyOf(forDate);
        Calendars.moveNext(firstLastDayOfWeek, Calendars.DayOfWeek.getLast());
        // Skip the first row when it would start in the previous month
        if (skipPreviousMonthDays && firstDisplayed.get(Calendar.MONTH) != forDate.get(Calendar.MONTH))
        {
            // The helper row and the start of the span move on by one week together, which keeps
            // the day-by-day walk in the cell loop lined up with helper row firstRow.
            firstRow++;

            Calendars.addDays(firstDisplayed, 7);
        } 

        Calendar current = Calendars.copyOf(firstDisplayed);

        lastRow = helper.getRowOf(endDay);

        // For example, the 1st in helper row 0 and endDay in row 4 give 5 weeks, or 4 once the
        // leading row is skipped; zero weeks hides the label below.
        final int weeksDisplayed = lastRow - firstRow + 1;

        int rows = ensureViews(weeksDisplayed);

        if (rows == 0)
        {
            label.setVisibility(View.GONE);
        } else
        {
            label.setVisibility(View.VISIBLE);
        }

        label.setText(DateFormat.format("MMM", forDate));

        for (int r = firstRow; r <= lastRow; r++)
        {
            int[] digitsForRow = helper.getDigitsForRow(r);
            for (int i = 0; i < digitsForRow.length; i++)
            {
                // Maps helper row r to view row r - firstRow in the row-major order of days.
                int index = (r - firstRow) * 7 + i;

                CalendarCellView date = days.get(index);

                boolean drawLeftBorder = false;
                boolean drawTopBorder = false;
                boolean drawRightBorder = false;
                boolean drawBottomBorder = false;

                // Row and column of the first day of the month
                int firstDayOfMonthRow = helper.getRowOf(1);
                int firstDayOfMonthColumn = helper.getColumnOf(1);
                // Column of the last day of the month
                int lastDayOfMonthColumn = helper.getColumnOf(helper.getNumberOfDaysInMonth());
                // Row and column of the first day of the following month
                int nextMonthStartRow = helper.getRowOf(helper.getNumberOfDaysInMonth()) + lastDayOfMonthColumn / 6;
                int nextMonthStartColumn = (lastDayOfMonthColumn + 1) % 7;

                // Borders separate this month's days from those of the
                // neighbouring months
                if (i > 0 && ((r == firstDayOfMonthRow && i == firstDayOfMonthColumn)
                        || (r == nextMonthStartRow && i == nextMonthStartColumn)))
                {
                    drawLeftBorder = true;
                }
                // The top border traces a step: from the 1st's column to the end of its row, then
                // the columns before it on the next row, and again from where the next month
                // begins. A 1st in column 3 marks columns 3 to 6 of its row and columns 0 to 2 of
                // the next, and gives column 3 a left border.
                if ((r == firstDayOfMonthRow && i >= firstDayOfMonthColumn)
                        || (r == firstDayOfMonthRow + 1 && i < firstDayOfMonthColumn)
                        || (r == nextMonthStartRow && i >= nextMonthStartColumn))
                {
                    drawTopBorder = true;
                }

                // Only the left and top borders are ever switched on, so each cell marks the edges
                // it shares with the cell to its left or the cell above.
                date.setBorder(drawLeftBorder, drawTopBorder, drawRightBorder, drawBottomBorder);

                // current starts at firstDisplayed and advances one day per cell, so days before
                // forDate stay blank, as do days after lastDay unless the whole month was
                // requested; with forDate on the 10th and endDay 20, only the 10th through the
                // 20th get numbers.
                if (!current.before(forDate) && (!current.after(lastDay) || displayFullMonth))
                {
                    date.setText(String.valueOf(digitsForRow[i]));

                    // The typeface is set in both branches because cells are reused across calls
                    // and could still carry the bold style from an earlier month.
                    if (current.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                            || current.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                    {
                        date.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    } else
                    {
                        date.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                    }
                } else
                {
                    date.setText("");
                }

                current.add(Calendar.DATE, 1);
            }
        }
    }

    /**
     * Holds a shown row's first and last dates and its pixel top and bottom, all captured when the
     * Week is built, so the pixel values come from the layout in place at that moment.
     */
    public class Week
    {
        Calendar firstDate;
        Calendar lastDate;

        int top;
        int bottom;

        Week(int weekIndex)
        {
            // weekIndex counts shown rows, so firstRow is added to reach the helper's row.
            int row = weekIndex + firstRow;
            int year = helper.getYear();
            int month = helper.getMonth();
            int[] days = helper.getDigitsForRow(row);

            TableRow layout = rows.get(weekIndex);
            top = layout.getTop();

            bottom = layout.getBottom();

            Calendar c = Calendar.getInstance();

            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DATE, 1);
            // In helper row 0, a first digit larger than the last means the row opens with days of
            // the previous month, such as 29 30 31 1 2 3 4, so the month steps back before days[0]
            // is set. Day 1 is set first so that the month change never starts from a day the
            // target month lacks.
            if (row == 0 && days[0] > days[6])
            {
                c.add(Calendar.MONTH, -1);
            }
            c.set(Calendar.DATE, days[0]);
            this.firstDate = Calendars.dateOnly(c);

            c = Calendars.dateOnly(Calendar.getInstance());
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DATE, 1);
            // In the same way, a later row whose first digit exceeds its last ends in the next
            // month, such as 27 28 29 30 1 2 3, so its last date moves into the following month.
            if (row > 0 && days[0] > days[6])
            {
                c.add(Calendar.MONTH, 1);
            }
            c.set(Calendar.DATE, days[6]);
            this.lastDate = Calendars.dateOnly(c);
        }

        public Calendar getFirstDay()
        {
            return this.firstDate;
        }

        public Calendar getLastDay()
        {
            return this.lastDate;
        }

        public int getRowTop()
        {
            return top;
        }

        public int getRowBottom()
        {
            return bottom;
        }

        public MonthView getMonth()
        {
            return MonthView.this;

        }

        @Override
        public String toString()
        {
            return "Week [firstDate=" + Calendars.toShortDate(firstDate) + ", lastDate="
                    + Calendars.toShortDate(lastDate) + "]";
        }

    }
}
