/*
 * Draws a per-day bar chart of seat prices across a date range and lets the user pick a day by
 * touch. Callers supply parameters (whose seat count divides every price), a date range (which
 * fixes firstDate, lastDate and numPoints) and a list of solutions, from which setData records the
 * cheapest and dearest entries. onDraw maps each day to a column, shades weekends, labels days and
 * months, draws price bars, and then draws the level line, price callout and thumb for the
 * selected day. TouchHandler turns a touch position into a day index, applies it through
 * setSelectedDate and notifies the SelectionListener. setParameters must run before any draw that
 * has data, because pricePerSeat reads it.
 */
package com.evvitra.android.airshop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelXorXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.common.CurrencyFormat;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.data.CalendarSolution;
import com.evvitra.android.airshop.util.Calendars;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

/**
 * The graph occupies the view's bounds minus the four insets, and both drawing and touch handling
 * derive column positions from that rectangle.
 */
public class PriceGraphSelectorView extends View {
    private static final String TAG = Logging.createTag("PriceGraphSelectorView");
    private static final boolean DEBUG = false;

    public interface SelectionListener {
        /**
         * The index is the zero-based day offset from firstDate; TouchHandler clamps it to the
         * range 0 to numPoints - 1, and the selection has already been applied when this is
         * called.
         */
        void onSelectionChanged(int index);
    }

    /**
     * Both paddings are in dp and are multiplied by scale at draw time; they set the gap between
     * the left-hand labels and the graph edge.
     */
    private static final int PRICE_RIGHT_PADDING = 5;
    private static final int FIRST_MONTH_ABBR_RIGHT_PADDING = 7;

    /**
     * Pixel values converted from the dp constants below, truncated to whole pixels.
     */
    private final int borderInsetLeft;
    private final int borderInsetTop;
    private final int borderInsetRight;
    private final int borderInsetBottom;
    /**
     * TEXT_SIZE in pixels; it is used only for the selected-price callout, while axis labels are
     * sized from the column width.
     */
    private final float baseTextSize;
    /**
     * Keeps the highest and lowest bars this many pixels inside the graph border.
     */
    private final int graphVerticalScalePadding;

    /**
     * Text size in sp.
     */
    private static final int TEXT_SIZE = 16;

    /**
     * Supplies the passenger seat count used by pricePerSeat.
     */
    private Parameters parameters;
    /**
     * Read by position: entry i is graphed only if its date equals firstDate plus i days.
     */
    private List<CalendarSolution> dataPoints = ImmutableList.of();
    /**
     * Either both are set or both are null, because they are assigned in the same scan; so onDraw
     * checks maxPrice alone.
     */
    private CalendarSolution minPrice;
    private CalendarSolution maxPrice;
    private SelectionListener listener;

    /**
     * Display density, used to convert dp offsets to pixels while drawing.
     */
    private float scale;
    /**
     * All three dates are kept at midnight and compared with Calendar.equals, so they match a
     * drawn day only when the milliseconds are identical.
     */
    private Calendar firstDate;
    private Calendar lastDate;
    private Calendar currentSelection;
    /**
     * Number of days from firstDate to lastDate inclusive; for example, 4 to 6 September gives 3.
     */
    private int numPoints;
    /**
     * Pixel position of the selected day's bar top. It is written during onDraw's loop and keeps
     * its old value when the selected day has no bar.
     */
    private int selectionX = 0;
    private int selectionY = 0;

    // Paints.
    private Paint borderPaint;
    private Paint priceBarPaint;
    private Paint priceLevelPaint;
    private Paint pricePointPaint;
    private Paint weekendPaint;
    private Paint labelPaint;
    private Paint selectionLinePaint;
    private Paint selectionThumbPaint;
    private Paint priceShadeBackground;
    /**
     * Gates touch handling only; setEnabled does not call super, so the View's own enabled state
     * is left unchanged.
     */
    private boolean enabled;
    /**
     * Solution found for the selected day during the last draw; the callout is drawn only when it
     * is non-null.
     */
    private CalendarSolution selectedEntry;

    private static final int BORDER_INSET_LEFT = 80;
    private static final int BORDER_INSET_TOP = 16;
    private static final int BORDER_INSET_RIGHT = 16;
    private static final int BORDER_INSET_BOTTOM = 32;
    private static final int GRAPH_VERTICAL_SCALE_PADDING = 5;

    // Allocated once and re-used for performance.
    private final Rect viewBounds = new Rect();
    /**
     * The view's clip bounds shrunk by the insets; both the border and the clip for the level line
     * use it.
     */
    private final Rect graphBounds = new Rect();
    /**
     * Reused for weekend shading and for price bars; only its top changes between those uses.
     */
    private final Rect bar = new Rect();
    /**
     * Reused for the outline of the price callout.
     */
    private final Path path = new Path();
    private final RectF priceBox = new RectF();

    /**
     * Both shorter constructors chain to the three-argument one.
     */
    public PriceGraphSelectorView(Context context) {
        this(context, null);
    }

    public PriceGraphSelectorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }



    /**
     * Divides the total price by the number of seats, rounded up.
     */
    Money pricePerSeat(Money price) {
        // Depends on parameters being set, which the constructor does by itself only in edit mode.
        return price.dividedBy(parameters.getPassengers().getNumSeats()).roundedUp();
    }

    /**
     * Converts the dp and sp constants to pixels, builds the paints and installs the touch
     * handler. In edit mode it also installs default parameters and sample data so that a layout
     * preview has something to draw.
     */
    public PriceGraphSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // applyDimension scales by density; for example, at density 2 the 80 dp left inset becomes
        // 160 px.
        this.borderInsetLeft = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                BORDER_INSET_LEFT, dm));
        this.borderInsetTop = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                BORDER_INSET_TOP, dm));
        this.borderInsetRight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                BORDER_INSET_RIGHT, dm));
        this.borderInsetBottom = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                BORDER_INSET_BOTTOM, dm));
        this.baseTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE, dm);
        this.graphVerticalScalePadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, GRAPH_VERTICAL_SCALE_PADDING, dm);
        if (isInEditMode()) {
            setParameters(new Parameters());
        }

            scale = context.getResources().getDisplayMetrics().density;
        // Cleared calendars hold no meaningful date until setDateRange runs, and numPoints stays 0
        // until then.
        firstDate = Calendar.getInstance();
        firstDate.clear();
        lastDate = Calendar.getInstance();
        lastDate.clear();
        currentSelection = Calendar.getInstance();
        currentSelection.clear();
            setBackgroundColor(0xFFFFFFFF);
        // Uses an inner class so the handler can read this view's insets, dates and listener.
        setOnTouchListener(this.new TouchHandler());
        borderPaint = new Paint();
        borderPaint.setColor(0xFF000000);
        borderPaint.setStyle(Style.STROKE);
        borderPaint.setStrokeWidth(1);

        priceBarPaint = new Paint();
        priceBarPaint.setStyle(Style.FILL);
        priceBarPaint.setColor(Color.parseColor("#1c4f96"));
        priceBarPaint.setAntiAlias(true);

        priceLevelPaint = new Paint();
        priceLevelPaint.setAntiAlias(false);
        priceLevelPaint.setStyle(Style.STROKE);
        priceLevelPaint.setStrokeWidth(2);
        priceLevelPaint.setColor(0xFF000000);
        // XOR-combining the dashed line with the pixels beneath keeps it visible over both the
        // dark bars and the light background.
        priceLevelPaint.setXfermode(new PixelXorXfermode(0xFFFFFFFF));
        // Dashes 6 px long separated by 5 px gaps.
        priceLevelPaint.setPathEffect(new DashPathEffect(new float[]{6, 5}, 0));


        pricePointPaint = new Paint();
        pricePointPaint.setStyle(Style.FILL);
        pricePointPaint.setColor(Color.parseColor("#fbd499"));
        pricePointPaint.setAntiAlias(true);

        weekendPaint = new Paint();
        weekendPaint.setStyle(Style.FILL);
        weekendPaint.setColor(Color.parseColor("#dedbde"));
        weekendPaint.setAntiAlias(true);

        labelPaint = new Paint();
        labelPaint.setColor(0xFF000000);
        labelPaint.setTextAlign(Align.CENTER);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setAntiAlias(true);

        selectionLinePaint = new Paint();
        selectionLinePaint.setColor(Color.parseColor("#ccfbd486"));
        selectionLinePaint.setStyle(Style.STROKE);
        selectionLinePaint.setStrokeWidth(5);
        selectionLinePaint.setAntiAlias(true);

        selectionThumbPaint = new Paint();
        selectionThumbPaint.setColor(0xFF000000);
        selectionThumbPaint.setStyle(Style.STROKE);
        selectionThumbPaint.setStrokeWidth(2);
        selectionThumbPaint.setAntiAlias(true);

        priceShadeBackground = new Paint();
        priceShadeBackground.setStyle(Style.FILL);
        priceShadeBackground.setColor(0xFFFFFFFF);
        priceShadeBackground.setAntiAlias(true);

        // Sample prices for consecutive days in list order; setData picks 273.10 as the minimum
        // and the first 553.80 as the maximum.
        if (isInEditMode()) {
            List<CalendarSolution> data = Lists.newArrayList();

            addSolution(data, "2011-09-04", "USD433.30");
            addSolution(data, "2011-09-05", "USD530.30");
            addSolution(data, "2011-09-06", "USD510.80");
            addSolution(data, "2011-09-07", "USD510.80");
            addSolution(data, "2011-09-08", "USD553.80");
            addSolution(data, "2011-09-09", "USD553.80");
            addSolution(data, "2011-09-10", "USD454.80");
            addSolution(data, "2011-09-11", "USD433.30");
            addSolution(data, "2011-09-12", "USD380.80");
            addSolution(data, "2011-09-13", "USD485.80");
            addSolution(data, "2011-09-14", "USD465.80");
            addSolution(data, "2011-09-15", "USD463.30");
            addSolution(data, "2011-09-16", "USD553.80");
            addSolution(data, "2011-09-17", "USD453.30");
            addSolution(data, "2011-09-18", "USD364.30");
            addSolution(data, "2011-09-19", "USD364.30");
            addSolution(data, "2011-09-20", "USD440.80");
            addSolution(data, "2011-09-21", "USD440.80");
            addSolution(data, "2011-09-22", "USD459.10");
            addSolution(data, "2011-09-23", "USD481.80");
            addSolution(data, "2011-09-24", "USD377.80");
            addSolution(data, "2011-09-25", "USD349.30");
            addSolution(data, "2011-09-26", "USD347.80");
            addSolution(data, "2011-09-27", "USD379.30");
            addSolution(data, "2011-09-28", "USD379.30");
            addSolution(data, "2011-09-29", "USD377.80");
            addSolution(data, "2011-09-30", "USD397.80");
            addSolution(data, "2011-10-01", "USD433.80");
            addSolution(data, "2011-10-02", "USD347.80");
            addSolution(data, "2011-10-03", "USD349.30");
            addSolution(data, "2011-10-04", "USD373.10");
            addSolution(data, "2011-10-05", "USD379.30");
            addSolution(data, "2011-10-06", "USD273.10");

            setData(data);
        }
    }

    @Override
    public void setEnabled(boolean status) {
        enabled = status;
    }

    public void setParameters(Parameters params) {
        this.parameters = params;
    }

    /**
     * Appends in call order, so list position, rather than date, decides which column an entry is
     * tried against.
     */
    private static void addSolution(List<CalendarSolution> map, String date, String price) {
        final Calendar calendar = Calendars.parseBbxDate(date);
        map.add(new CalendarSolution(calendar, Money.fromString(price)));
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Time fields are zeroed so that the range bounds line up with midnight data dates and
     * selections. A selection earlier than the new first date is moved onto it, while a selection
     * later than lastDate is left as it is.
     */
    public void setDateRange(Calendar first, Calendar last) {
        firstDate.setTime(first.getTime());
        firstDate.set(Calendar.HOUR_OF_DAY, 0);
        firstDate.set(Calendar.MINUTE, 0);
        firstDate.set(Calendar.SECOND, 0);
        firstDate.set(Calendar.MILLISECOND, 0);
        lastDate.setTime(last.getTime());
        lastDate.set(Calendar.HOUR_OF_DAY, 0);
        lastDate.set(Calendar.MINUTE, 0);
        lastDate.set(Calendar.SECOND, 0);
        lastDate.set(Calendar.MILLISECOND, 0);
        if (currentSelection.before(firstDate)) {
            currentSelection.setTime(firstDate.getTime());
        }
        // Determines how many columns onDraw draws and how TouchHandler divides the width.
        numPoints = Calendars.diffDays(firstDate, lastDate) + 1;
        postInvalidate();
    }

    public void setSelectedDate(Calendar date) {
        // Bounds are checked against the date as given, before its time is dropped. TouchHandler
        // passes midnight values built from firstDate.
        if (!date.before(firstDate) && !date.after(lastDate)) {
            currentSelection = Calendars.dateOnly(Calendars.copyOf(date));
            postInvalidate();
        }
    }

    /**
     * Keeps the caller's list reference and skips null entries. Because cheaperThan is strict,
     * ties keep the earliest entry as both the minimum and the maximum.
     */
    public void setData(List<CalendarSolution> calendarSolutions) {
        dataPoints = calendarSolutions;
        minPrice = null;
        maxPrice = null;
        for (CalendarSolution s : calendarSolutions) {
            if (s != null) {
                if (minPrice == null || s.cheaperThan(minPrice)) {
                    minPrice = s;
                }
                if (maxPrice == null || maxPrice.cheaperThan(s)) {
                    maxPrice = s;
                }
            }
        }
        postInvalidate();
    }

    /**
     * Lays out the axis labels, then one column per day, then the border, the level line, the
     * callout and the thumb, in that order, so that later items paint over earlier ones.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


            // Prices are shown without decimals.
            final CurrencyFormat currencyFormat = CurrencyFormat.newBuilder().noDecimals().build();

        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(firstDate.getTime());

            canvas.getClipBounds(viewBounds);
        graphBounds.set(viewBounds);
        graphBounds.left += borderInsetLeft;
        graphBounds.top += borderInsetTop;
        graphBounds.bottom -= borderInsetBottom;
        graphBounds.right -= borderInsetRight;

        int xMin = graphBounds.left;
        int xMax = graphBounds.right;
        int yMin = graphBounds.top + graphVerticalScalePadding;
        int yMax = graphBounds.bottom - graphVerticalScalePadding;
        float yRange = yMax - yMin;
        // Columns are centred on numPoints - 1 equal intervals, so the first and last days sit on
        // the graph edges; for example, a width of 300 px with 31 days gives 10 px per column.
        float xStep = (float) (xMax - xMin) / (numPoints - 1);

        // Label text is 1.25 times the column width, so a 10 px step gives 12.5 px text.
        labelPaint.setTextSize(1.25f * xStep);
        labelPaint.setShadowLayer(0, 0, 0, 0);
        // Ascent is negative, so this is minus the height above the baseline plus the depth below
        // it. Subtracting half of it roughly centres the price labels on yMin and yMax, and adding
        // it lifts the date labels above the bottom edge.
        float textHeight = labelPaint.getFontMetrics().descent + labelPaint.getFontMetrics().ascent;

        double scalePriceMax = 0;
        double scalePriceMin = 0;
        double scalePriceRange = 0;

        labelPaint.setTextAlign(Align.RIGHT);
        if (maxPrice != null) {
            Money axisMaxPrice = pricePerSeat(maxPrice.getPrice());
            Money axisMinPrice = pricePerSeat(minPrice.getPrice());
            // When every price is equal, the range would be zero. The axis is therefore spread:
            // for 400, the maximum becomes 600 and the minimum 300, so each bar lands one third of
            // the way up.
            if (axisMaxPrice.equals(axisMinPrice)) {
                axisMaxPrice = axisMaxPrice.times(BigDecimal.valueOf(1.5)).roundedUp();
                axisMinPrice = axisMaxPrice.dividedBy(2L).roundedUp();
            }
            scalePriceMax = axisMaxPrice.getUnits().doubleValue();
            scalePriceMin = axisMinPrice.getUnits().doubleValue();
            scalePriceRange = scalePriceMax - scalePriceMin;

            canvas.drawText(currencyFormat.format(axisMaxPrice), xMin - PRICE_RIGHT_PADDING
                    * scale, yMin - textHeight / 2, labelPaint);
            canvas.drawText(currencyFormat.format(axisMinPrice), xMin - PRICE_RIGHT_PADDING
                    * scale, yMax - textHeight / 2, labelPaint);

            // The first month's name sits to the left of the first day number.
            canvas.drawText(DateUtils.getMonthString(firstDate.get(Calendar.MONTH),
                    DateUtils.LENGTH_MEDIUM), xMin - FIRST_MONTH_ABBR_RIGHT_PADDING * scale,
                    viewBounds.bottom + textHeight, labelPaint);
        }

        labelPaint.setTextAlign(Align.CENTER);
        // The bar spans the full graph height until a price bar moves its top down.
        bar.set(0, graphBounds.top, 0, graphBounds.bottom);
        double x = xMin;
        path.reset();

        for (int point = 0; point < numPoints; point++) {

            int dayOfWeek = currentDate.get(Calendar.DAY_OF_WEEK);

            // Each bar extends half a step on each side, clamped to the graph, with one pixel
            // dropped on the right to leave a gap. For example, x = 100 with a step of 10 gives 95
            // to 104.
            bar.left = Math.max(xMin, (int) (x - xStep / 2));
            bar.right = Math.min(xMax, (int) (x + xStep / 2 - 1));

            if (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY) {
                // The top is reset because a previous day's price bar left it lowered.
                bar.top = graphBounds.top;
                canvas.drawRect(bar, weekendPaint);
            }

            // Sundays in the first three columns are skipped so their labels don't crowd the first
            // day's number.
            if (point == 0 || isDisplayableSunday(point, currentDate)) {
                int dayOfMonth = currentDate.get(Calendar.DAY_OF_MONTH);
                canvas.drawText(Integer.toString(dayOfMonth), (float) (x), viewBounds.bottom
                        + textHeight, labelPaint);
            }

            if (isMonthAbbrSunday(point, currentDate)) {
                // The month name is right-aligned one step to the left of the Sunday's day number,
                // and alignment returns to centre afterwards.
                labelPaint.setTextAlign(Align.RIGHT);
                // Scoot left by one step:
                float xShift = xStep * 1.0f;
                canvas.drawText(DateUtils.getMonthString(currentDate.get(Calendar.MONTH),
                        DateUtils.LENGTH_MEDIUM), (float) x - xShift, viewBounds.bottom
                        + textHeight, labelPaint);
                labelPaint.setTextAlign(Align.CENTER);
            }

            // Draw the small date markers along the bottom.
                borderPaint.setStyle(Style.FILL);
            // A tick 2 px high and at most 2 px wide, clamped at xMax; borderPaint is switched
            // back to STROKE after the loop for the border.
            canvas.drawRect((int) x, graphBounds.bottom - 2, Math.min(xMax, (int) x + 2),
                    graphBounds.bottom, borderPaint);

            // Find the matching data point and graph it.
            CalendarSolution entry = null;
            // Entries beyond numPoints are never read, and days beyond the list's length get no
            // bar.
            if (point < dataPoints.size())
                entry = dataPoints.get(point);

            if (entry != null) {
                Calendar entryDate = entry.getDate();
                // A bar is drawn only when the entry's date is exactly this column's day;
                // otherwise the column stays empty.
                if (!entryDate.before(currentDate) && entryDate.equals(currentDate)) {
                    double price = pricePerSeat(entry.getPrice()).getUnits().doubleValue();
                    // Linear mapping where the axis minimum lands at yMax and the maximum at yMin.
                    // With a range of 300 to 600, yMin 20 and yMax 220, a price of 450 gives y =
                    // 220 - 200 × 0.5 = 120.
                    int y = (int) (yMax - yRange * ((price - scalePriceMin) / scalePriceRange));

                    bar.top = y;
                    canvas.drawRect(bar, priceBarPaint);

                    if (currentDate.equals(currentSelection)) {
                        selectionX = (int) x;
                        selectionY = y;
                        selectedEntry = entry;
                    }
                }
            }

            x += xStep;
            currentDate.add(Calendar.DATE, 1);
        }

            // The border is drawn after the bars so it stays on top of them.
            borderPaint.setStyle(Style.STROKE);
        canvas.drawRect(graphBounds, borderPaint);

        // Draw the price level line.
        canvas.save();
        // Clipping keeps the dashed line inside the border at the selected bar's height.
        canvas.clipRect(graphBounds);
        canvas.drawLine(xMin, selectionY, xMax, selectionY, priceLevelPaint);
        canvas.restore();

            // The callout is a box to the left of the graph, centred on selectionY, that holds the
            // selected per-seat price. Its outline is stroked first, then filled with a
            // translucent grey, and then the text is drawn.
            if (selectedEntry != null) {
                labelPaint.setTextAlign(Align.RIGHT);
                labelPaint.setTextSize(baseTextSize);
            String text = currencyFormat.format(pricePerSeat(selectedEntry.getPrice()));
                float width = labelPaint.measureText(text);
            // The font's top is negative, so the box height is the full height above the baseline.
            float height = -labelPaint.getFontMetrics().top;
                float right = xMin - PRICE_RIGHT_PADDING * scale;
                float top = selectionY - (height / 2);
                float bottom = selectionY + (height / 2);
                priceBox.set(right - width, top, right, bottom);

                priceShadeBackground.setStyle(Style.STROKE);
                priceShadeBackground.setColor(0xFF444444);
                priceShadeBackground.setStrokeWidth(1);
                priceShadeBackground.setAntiAlias(true);

                path.reset();
                path.moveTo(priceBox.left, priceBox.top);
                path.lineTo(priceBox.right, priceBox.top);
                // The arrow tip lies one third of the box height to the right of the box, at its
                // vertical middle, pointing at the graph.
                path.lineTo(priceBox.right + (priceBox.bottom - priceBox.top) / 3, priceBox.top
                        + (priceBox.bottom - priceBox.top) / 2);
                path.lineTo(priceBox.right, priceBox.bottom);
                path.lineTo(priceBox.left, priceBox.bottom);
                path.lineTo(priceBox.left, priceBox.top);

                canvas.drawPath(path, priceShadeBackground);

            priceShadeBackground.setStyle(Style.FILL);
                priceShadeBackground.setColor(Color.argb(200, 245, 245, 245));
                canvas.drawPath(path, priceShadeBackground);

                // The baseline is set a third of the height below centre so the text sits roughly
                // in the middle of the box.
                canvas.drawText(text, right, selectionY + height / 3, labelPaint);
            labelPaint.setTextSize(baseTextSize);
            }

            // The vertical selection line spans the graph height; the thumb is drawn with its tip
            // at yMax under that line.
            canvas.drawLine(selectionX, graphBounds.bottom, selectionX, graphBounds.top + 1,
                    selectionLinePaint);
            canvas.save();
            canvas.translate(selectionX, yMax);
        // The thumb is 30 dp wide and 24 dp tall, including a 10 dp pointed cap.
        drawSelectionThumb(canvas, selectionThumbPaint, (int) (30 * scale), (int) (24 * scale),
                (int) (10 * scale));
            canvas.restore();

    }


    /**
     * Returns true if the day is a Sunday after the first few points of the graph.
     */
    boolean isDisplayableSunday(int i, Calendar cal) {
        // Index 2 or lower is excluded so no Sunday label competes with the first date label.
        return i > 2 && cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
            }

    /**
     * True only for a displayable Sunday that is the first Sunday of its month, in a month
     * later than firstDate's month.
     */
    boolean isMonthAbbrSunday(int i, Calendar cal) {
        // DAY_OF_WEEK_IN_MONTH of 1 means one of the month's first seven days, so combined with
        // Sunday this marks the month's first Sunday. The month index, year × 12 + month, must
        // also exceed firstDate's; for a range starting 4 September 2011, 2 October is at index 28
        // and gets the October label.
        return isDisplayableSunday(i, cal) && cal.get(Calendar.DAY_OF_WEEK_IN_MONTH) == 1
                && cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH)
                        > firstDate.get(Calendar.YEAR) * 12 + firstDate.get(Calendar.MONTH);
            }


    /**
     * Draws the selection marker: a gradient-filled box with a pointed cap.
     */
    void drawSelectionThumb(Canvas canvas, Paint paint, int width, int height, int capHeight) {
        // The shape is built with its tip at (width / 2, 0) and shifted left by half the width, so
        // the tip lands on the caller's origin. The paint ends in stroke style, black and without
        // a shader; each call restores the fill style and the gradient before filling.
        Path marker = new Path();
        canvas.save();
        canvas.translate(-width / 2, 0);
        marker.moveTo(0, capHeight);
        marker.lineTo(0, height);
        marker.lineTo(width, height);
        marker.lineTo(width, capHeight);
        marker.lineTo(width / 2, 0);
        marker.close();
        paint.setStyle(Style.FILL);
        // The vertical gradient runs from the tip to the bottom of the shape.
        Shader lingrad = new LinearGradient(0, 0, 0, height, Color.parseColor("#fffbd499"),
                Color.parseColor("#60ebd4c6"), TileMode.REPEAT);
        paint.setShader(lingrad);
        paint.setAntiAlias(true);

        // Filled first and outlined second, so the outline stays sharp over the gradient.
        canvas.drawPath(marker, paint);
        paint.setStyle(Style.STROKE);
        paint.setColor(0xFF000000);
        paint.setShader(null);
        canvas.drawPath(marker, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes whatever size the layout offers, or its minimum size, with no size
        // derived from its content.
        final int viewWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int viewHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * Maps a touch to the nearest column, using the same geometry as onDraw but with the view
     * width rather than the clip bounds. Because it does not check the event action, a down event
     * or any drag reselects the day. It returns true whether or not a day is selected, so the view
     * consumes every event it receives.
     */
    class TouchHandler implements OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (enabled) {
                float graphLeft = borderInsetLeft;
                float graphRight = getWidth() - borderInsetRight;
                float graphWidth = graphRight - graphLeft;
                float graphX = event.getX() - graphLeft;
                float stepSize = graphWidth / (numPoints - 1);
                if (!(graphX < 0 || graphX > graphWidth)) {
                    // Rounds to the nearest column. With a 300 px graph, 31 days and a 10 px step,
                    // a touch at 47 px gives index 5; the clamp below catches rounding past the
                    // last column.
                    int index = Math.round(graphX / stepSize);
                    if (index >= numPoints) {
                        index = numPoints - 1;
                    }
                    Calendar selected = Calendar.getInstance();
                    selected.setTime(firstDate.getTime());
                    selected.add(Calendar.DATE, index);
                    // The index is at most numPoints - 1, so this date never passes lastDate and
                    // is always accepted.
                    setSelectedDate(selected);
                    if (listener != null) {
                        listener.onSelectionChanged(index);
                    }
                }
            }
                return true;
            }
        }
    }
