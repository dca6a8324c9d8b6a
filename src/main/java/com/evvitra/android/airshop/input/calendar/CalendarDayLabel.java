/*
 * Paints one day cell of a month grid: thin cell borders, a large month abbreviation behind the
 * day, triangles and arrow bitmaps marking the depart and return dates, thick month-boundary
 * borders and corners, the day number, and a focus outline. Callers set its state through the
 * setters and setupBorders, then size it with setWidth and setHeight, which onMeasure reports
 * unchanged. Only the two size setters request a redraw; the other setters just store state that
 * onDraw reads later. The Paint, Path and Rect objects are static, so every cell shares them, and
 * onDraw sets style, width and color before each group it draws.
 */
package com.evvitra.android.airshop.input.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.evvitra.android.airshop.R;

public class CalendarDayLabel extends View {

    private boolean topBorder = false;
    private boolean leftBorder = false;
    private boolean bottomBorder = false;
    private boolean rightBorder = false;

    private boolean topLeftCorner = false;
    private boolean bottomRightCorner = false;

    /**
     * When one cell is both depart and return date, both triangles shrink to 0.9 of the cell: the
     * depart hypotenuse then lies on x/w + y/h = 0.9 and the return one on x/w + y/h = 1.1,
     * leaving a gap, whereas at 1.0 both would meet on the same diagonal.
     */
    private static final float SAME_DAY_TRIANGLE_SIZE = 0.9f;
    private static final float NORMAL_TRIANGLE_SIZE = 1.0f;

    /**
     * The abbreviation's text size is 1.6 times the cell height, larger than the cell, so only the
     * part of the glyphs inside this view shows.
     */
    private static final float MONTH_ABBR_HEIGHT = 1.6f;

    private boolean departDate;
    private boolean returnDate;
    private boolean selected;
    private boolean oneWeekAgoSelected;
    private boolean dayToLeftSelected;
    private boolean inPreviousWeek;

    /**
     * The abbreviation is centred at x = monthAbbrHOffset * width; an offset of 1.5 on a 40 px
     * cell puts its centre at 60 px, past the right edge.
     */
    private float monthAbbrHOffset; // multiplied by width
    /**
     * The baseline is at (monthAbbrVOffset + 0.8) * height; with an offset of 0 on a 50 px cell it
     * sits at 40 px.
     */
    private float monthAbbrVOffset; // multiplied by height

    public String monthLabel = null;
    public String dayLabel = null;

    private int textColor;

    private Bitmap arrow;
    private Bitmap reverseArrow;

    /**
     * Static, so shared by every instance; settings left by the last cell drawn carry over unless
     * onDraw sets them again.
     */
    private static Paint paint = new Paint();
    private static Paint textPaint = new Paint();

    private static Path path = new Path();
    private static Rect rect = new Rect();

    private boolean showSmallMonth = false;

    Resources resources = getResources();

    public CalendarDayLabel(Context context) {
        super(context);
    }

    public CalendarDayLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarDayLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDateSelected(boolean rv) {
        selected = rv;
    }

    public void setOneWeekAgoSelected(boolean rv) {
        oneWeekAgoSelected = rv;
    }

    public void setDayToLeftSelected(boolean rv) {
        dayToLeftSelected = rv;
    }

    public void setInPreviousWeek(boolean rv) {
        inPreviousWeek = rv;
    }

    /**
     * True means the thin top line is painted after the abbreviation so it stays visible: for a
     * depart date, for a cell flagged as in the previous week, or when the cell one week earlier
     * is selected and this one is not.
     */
    public boolean drawTopBorderOverAbbr() {
        return departDate || inPreviousWeek || (oneWeekAgoSelected && !selected);
    }

    /**
     * Same rule for the left line, using the selection state of the cell to the left.
     */
    public boolean drawLeftBorderOverAbbr() {
        return departDate || (dayToLeftSelected && !selected);
    }

    public void setMonthAbbrHOffset(float rv) {
        monthAbbrHOffset = rv;
    }

    public void setMonthAbbrVOffset(float rv) {
        monthAbbrVOffset = rv;
    }

    public void setArrow(Bitmap a) {
        arrow = a;
    }

    public void setReverseArrow(Bitmap ra) {
        reverseArrow = ra;
    }

    public void setDepartDate(boolean rv) {
        departDate = rv;
    }

    public void setReturnDate(boolean rv) {
        returnDate = rv;
    }

    public void setTextColor(int rv) {
        textColor = rv;
    }

    public void setLeftBorder(boolean rv) {
        leftBorder = rv;
    }

    public void setTopBorder(boolean rv) {
        topBorder = rv;
    }

    public void setRightBorder(boolean rv) {
        rightBorder = rv;
    }

    public void setBottomBorder(boolean rv) {
        bottomBorder = rv;
    }

    public void setTopLeftCorner(boolean rv) {
        topLeftCorner = rv;
    }

    public  void setBottomRightCorner(boolean rv) {
        bottomRightCorner = rv;
    }

    public void setDayLabel(String rv) {
        dayLabel = rv;
    }

    public void setMonthLabel(String rv) {
        monthLabel = rv;
    }

    public void setShowSmallMonth(boolean rv) {
        showSmallMonth = rv;
    }

    // Allow the tile to change its size
    private int mWidth = 0;
    private int mHeight = 0;

    /**
     * Stores the exact pixel size that onMeasure reports whatever the parent asks; requestLayout
     * makes the new size take effect and invalidate redraws.
     */
    public void setWidth(int pixels) {
        mWidth = pixels;
        requestLayout();
        invalidate();
    }

    public void setHeight(int pixels) {
        mHeight = pixels;
        requestLayout();
        invalidate();
    }

    public void setupBorders(int arrayPosition, CalendarLabel cd) {

        // Set borders
        int day = cd.getDayOfMonth();
        // Columns come from arrayPosition % 7. Day 1 at position 10 (column 3) gets top and left
        // borders; day 31 of a 31-day month at position 40 (column 5) gets bottom and right
        // borders; day 8 at position 17 gets the top-left corner; day 24 of a 31-day month not in
        // column 6 gets the bottom-right corner. Positions 357 and above never get bottom borders
        // or bottom-right corners.
        int daysThisMonth = cd.getDaysInMonth();

        // We set border on top, cause we wrap around to the
        // last week of previous month.
        setTopBorder((day <= 7 && arrayPosition >= 7));

        // We set border on left when we hit the first tile,
        // unless we're at the beginning of a line
        setLeftBorder((day == 1 && (arrayPosition % 7) != 0));

        // We set border on bottom, cause we wrap around to
        // the first week of next month.
        setBottomBorder(arrayPosition < 357 && (day + 7 > daysThisMonth));

        // We set border on right when we hit the last tile,
        // unless we're at the end of a line
        setRightBorder(((arrayPosition % 7) != 6 && day == daysThisMonth));

        // Show the border on the upper-left corner by the
        // second week of dates
        setTopLeftCorner(day == 8 && (arrayPosition % 7) != 0 && arrayPosition >= 7);

        // Show the border on the bottom-right corner cause
        // we're wrapping around to the first week of next month.
        setBottomRightCorner((day + 7) == daysThisMonth &&
                (arrayPosition % 7) != 6 && arrayPosition < 357);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; both sizes stay 0 until setWidth and setHeight are
        // called, so an unsized cell measures 0 by 0.
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        // local rect with coordinates of view inside the parent
        getLocalVisibleRect(rect);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(getResources().getColor(R.color.calendar_border));

        // When the border is not meant to stay visible, it is drawn first so the abbreviation
        // paints over it.
        if (!drawTopBorderOverAbbr()) {
            canvas.drawLines(new float[] {0, 0, getWidth(), 0}, paint);
        }

        if (!drawLeftBorderOverAbbr()) {
            canvas.drawLines(new float[] {0, 0, 0, getHeight()}, paint);
        }

        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(false);
        textPaint.setTextSize(MONTH_ABBR_HEIGHT * getHeight());
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(resources.getColor(selected ? R.color.selected_month_abbr : R.color.month_abbr));
        // monthLabel is drawn without a null check, so it must be set before the first draw.
        canvas.drawText(monthLabel, monthAbbrHOffset * getWidth(), (monthAbbrVOffset + 0.8f) * getHeight(), textPaint);

        if (drawTopBorderOverAbbr()) {
            canvas.drawLines(new float[] {0, 0, getWidth(), 0}, paint);
        }

        if (drawLeftBorderOverAbbr()) {
            canvas.drawLines(new float[] {0, 0, 0, getHeight()}, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(resources.getColor(R.color.selected_date_triangle));
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        float triangleSize = departDate && returnDate ? SAME_DAY_TRIANGLE_SIZE : NORMAL_TRIANGLE_SIZE;

        if (departDate) {
            path.reset();
            // The depart triangle has its right angle at (1,1) and legs triangleSize of the width
            // and height; the arrow is scaled into a box from x 1 to 0.304w + 1 and y 0.05h to
            // 0.33h, which on a 100 by 50 cell is Rect(1, 2, 31, 16).
            path.moveTo(1, 1);
            path.lineTo(getWidth() * triangleSize, 1);
            path.lineTo(1, getHeight() * triangleSize);
            path.lineTo(1, 1);

            canvas.drawPath(path, paint);

            Rect dst = new Rect(1, (int) (0.05f * getHeight()),
                    (int) (0.304f * getWidth() + 1), (int) (0.33f * getHeight()));
            // arrow must be set whenever departDate is true.
            canvas.drawBitmap(arrow, null, dst, paint);
        }

        if (returnDate) {
            // This local Path shadows the returnDate field inside the block. Its triangle runs
            // from (w,h) to ((1 - t)w, h) to (w, (1 - t)h); a filled path closes itself, so the
            // final moveTo adds no edge.
            Path returnDate = new Path();
            returnDate.moveTo(getWidth(), getHeight());
            returnDate.lineTo((1 - triangleSize) * getWidth(), getHeight());
            returnDate.lineTo(getWidth(), (1 - triangleSize) * getHeight());
            returnDate.moveTo(getWidth(), getHeight());

            canvas.drawPath(returnDate, paint);
            // On a 100 by 50 cell the return arrow box is Rect(69, 33, 100, 47); it is drawn with
            // a null paint, so unlike the depart arrow it gets no bitmap filtering.
            Rect dst = new Rect((int) (0.696f * getWidth()), (int) (0.670f * getHeight()),
                    getWidth(), (int) (0.95f * getHeight()));

            canvas.drawBitmap(reverseArrow, null, dst, null);
        }

        // Month-boundary borders are drawn after the triangles so they sit on top, in a 4 px
        // stroke against the 1 px grid lines.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.calendar_month_border));
        paint.setStrokeWidth(4);

        if (topBorder)
            canvas.drawLines(new float[] {0, 0, getWidth(), 0}, paint);

        if (leftBorder) {
            canvas.drawLines(new float[] {0, 0, 0, getHeight()}, paint);
        }

        if (bottomBorder) {
            canvas.drawLines(new float[] {0, getHeight() + 1,
                    getWidth(), getHeight() + 1}, paint);
        }

        if (rightBorder) {
            canvas.drawLines(new float[] {getWidth() + 1, 0,
                    getWidth() + 1, getHeight()}, paint);
        }

        paint.setColor(getResources().getColor(R.color.calendar_month_corner));

        if (topLeftCorner)
            canvas.drawLines(new float[] {1, 0, 0, 1}, paint);

        if (bottomRightCorner) {
            canvas.drawLines(new float[] {getWidth() + 1, getHeight(),
                    getWidth(), getHeight() + 1}, paint);
        }

        // The day number is 0.4 of the height with its baseline at 0.7; on a 50 px cell that is 20
        // px text at 35 px, bold only when the date is selected.
        textPaint.setColor(textColor);
        textPaint.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        textPaint.setTextSize(0.40f * getHeight());
        canvas.drawText(dayLabel, 0.5f * getWidth(), 0.7f * getHeight(), textPaint);

        // The small month name reuses the day number's colour and typeface, at 0.25 of the height
        // above it.
        if (showSmallMonth) {
            textPaint.setTextSize(0.25f * getHeight());
            canvas.drawText(monthLabel, 0.5f * getWidth(), 0.3f * getHeight(), textPaint);
        }

        // isSelected() is the View's own selection state, separate from the selected field set by
        // setDateSelected; it draws a 3 px outline inset from the cell edges.
        if (isSelected()) {

            paint.setStrokeWidth(3);
            paint.setColor(getResources().getColor(R.color.calendar_focus_outline));
            canvas.drawLines(new float [] {2, 2, getWidth() - 1, 2}, paint);
            canvas.drawLines(new float [] {2, 2, 2, getHeight() - 1}, paint);
            canvas.drawLines(new float [] {2, getHeight() - 1,
                    getWidth() - 1, getHeight() - 1}, paint);
            canvas.drawLines(new float [] {getWidth() - 1, 2,
                    getWidth() - 1, getHeight() - 1}, paint);

        }

        canvas.restore();
    }
}
