package com.evvitra.android.airshop.slice;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.apps.onthefly.boombox.Connection;
import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.SliceInfo;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Cabin;
import com.google.android.apps.onthefly.common.CurrencyCode;
import com.google.android.apps.onthefly.common.CurrencyFormat;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.base.Enums;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.R;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Class that displays a condensed display of a flight itinerary. The display is divided into two
 * horizontal rows. The top row contains the flight segments (arrows with arrival/departure times)
 * and the bottom row contains airport codes and warning icons.
 */
public class SliceView extends View {
  private static final String TAG = Logging.createTag("SliceView");
  
  private static final boolean DEBUG = false;
  private static final boolean DEBUG_BORDER = false;  // Draws a border around view (for debugging)

  private static final int MAX_PRICE_DIGITS = 5;

  // Ratios determining the dimension of an arrow
  private static final float ARROW_POINT_WIDTH_RATIO = 0.45f;
  private static final float ARROW_POINT_HEIGHT_RATIO = 1.4f;
  private static final float ARROW_THICKNESS_RATIO = 0.78f;
  
  /** 
   * Percentage of the view width reserved for the center leg when using the ellipsis
   * slice view.
   */
  private static final float ELLIPSIS_ARROW_CENTER_PCT = .30f;  // 30%
  
  // Colors
  private static final int ITA_BLUE = Color.rgb(173, 230, 252);  // #ade6fc
  private int arrowColorPrimary;
  private int arrowColorAlt;

  private static final DateTimeFormatter SHORT_DATE = DateTimeFormat.forPattern("MMM d"); 
  private static final DateTimeFormatter LOCAL_TIME = DateTimeFormat.forPattern("h:mm");

  private static final int MIN_WIDTH = 300;

  private static final float SCALE_DOWN_5PCT = 0.95f;  // 5% smaller
   
  // Padding etc. scale dimensions factored by scaledDensity on resources
  private float scaledDensity;
  // Scale dimensions that do not factor in by scaledDensity
  private float density;
  
  /** 
   * The standard distance between a segment arrow and text (time/airports)
   * on its left and right.
   */
  private float textPadding = 1.2f;
  
  /** 
   * The standard whitespace between a segment arrow and another segment's
   * arrow (or a connecting airport code).
   */
  private float legMarginRight = 2.0f;
  
  private float warningIconPaddingRight = 4.0f;
  private float smallWarningIconPaddingRight = 2.0f;
  private float arrowPointHeight;
  private int arrowPointWidth;
  
  // inset of the line within the bounds of the arrow head
  private int arrowInset;
  
  private Paint debugPaint;
  private Paint debugPaint2;
  private float textHeight;  // full height (descent - ascent) of the standard paint
  private float paddedTextHeight;  // textHeight + textPadding * 2
  private float requiredRowHeight;
  private float rowHeightPadding;

  private float priceWidth;
  private float durationWidth;
  private float timeWidth;

  int lastClipWidth = 0;
  int lastClipHeight = 0;
  private int defaultTextSize = 12;

  Rect viewBounds = new Rect();
  Rect topRow = new Rect();
  Rect bottomRow = new Rect(); 

  /** Paint for main text */
  private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /** Paint for airport text */
  private Paint airportPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /** Paint for departure/arrival time text */
  private Paint timesTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /** Triangle fill color for arrow */
  private Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /** Text color for prices */
  private Paint pricePaint;

  private Path arrowPointPath; // A triangle at the end of an arrow
  private CurrencyFormat currencyFormat;
  private String durationText;
  private Money price;
  private SliceInfo sliceInfo;

  public SliceView(Context context) {
    this(context, null, 0);
  }
  
  public SliceView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SliceView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
        
    arrowPaint.setColor(ITA_BLUE);
    arrowPaint.setStyle(Paint.Style.FILL);
    pricePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    pricePaint.setTypeface(Typeface.DEFAULT_BOLD);
    
    // Resource based default dimensions
    Resources res = context.getResources();
    DisplayMetrics dm = res.getDisplayMetrics();
    scaledDensity = res.getDisplayMetrics().scaledDensity;
    density = dm.density;
    // Truncated to whole pixels. Example: a scaledDensity of 1.5 gives 18 px.
    defaultTextSize = (int) (defaultTextSize * scaledDensity);
    
    // default the text/price paint sizes.
    // Textsize will be redetermined by attrs
    textPaint.setTextSize(defaultTextSize);
    pricePaint.setTextSize(defaultTextSize);
    // Airport codes are 5% smaller than the main text unless a textSize attribute overrides this.
    airportPaint.setTextSize(defaultTextSize * SCALE_DOWN_5PCT); // airport text slightly smaller
    
    // get any defined attribute 
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliceView,
                                                  defStyle, 0);
    int N = a.getIndexCount();
    for (int i = 0; i < N; ++i) {
        int attr = a.getIndex(i);
        switch (attr)
        {
        case R.styleable.SliceView_arrowColorPrimary:
          arrowColorPrimary = a.getColor(attr, Color.BLUE);
          arrowPaint.setColor(arrowColorPrimary);
          break;
        case R.styleable.SliceView_arrowColorAlternate:
          arrowColorAlt = a.getColor(attr, Color.BLUE);
          break;
        case R.styleable.SliceView_priceColor:
          pricePaint.setColor(a.getColor(attr, android.R.color.primary_text_light));
          break;
        case R.styleable.SliceView_airportColor:
          airportPaint.setColor(a.getColor(attr, android.R.color.primary_text_light));
          break;
        case R.styleable.SliceView_textPaintColor:
          textPaint.setColor(a.getColor(attr, android.R.color.black));
          break;
        case R.styleable.SliceView_rowHeightPadding:
          rowHeightPadding = a.getDimension(attr, 0);
          break;
        case R.styleable.SliceView_textSize:
          int textSize = a.getDimensionPixelSize(attr, defaultTextSize);
          textPaint.setTextSize(textSize);
          pricePaint.setTextSize(textSize);
          // Overrides the 95% airport size from the constructor defaults with the full attribute
          // size.
          airportPaint.setTextSize(textSize);
          // timesTextPaint gets a size only here. Without the textSize attribute it keeps Paint's
          // default size.
          timesTextPaint.setTextSize(textSize * SCALE_DOWN_5PCT);
          break;
        }
    }
    a.recycle();

    // Read after the attribute loop so the metrics reflect a textSize from XML rather than the
    // default size.
    FontMetrics fm = textPaint.getFontMetrics();

    textHeight = fm.descent - fm.ascent;
    // These fields start as unscaled dp-like values and are converted to pixels exactly once,
    // here. Scaling them again anywhere else would compound.
    textPadding *= scaledDensity;
    legMarginRight *= density;
    warningIconPaddingRight *= density; 
    smallWarningIconPaddingRight *= density;
    paddedTextHeight = textHeight + textPadding * 2;  // padding above/below
        
    // Example: paddedTextHeight 20 gives a 28 px tall head. This is also the height of the top
    // row.
    arrowPointHeight = paddedTextHeight * ARROW_POINT_HEIGHT_RATIO;
    // Rounded up so a fractional width never loses a pixel. Example: 28 * 0.45 = 12.6, which
    // becomes 13.
    arrowPointWidth = (int) Math.ceil(arrowPointHeight * ARROW_POINT_WIDTH_RATIO);
    
    // The top row holds the arrowheads and the bottom row one padded line of text. Example: 28 +
    // 20 + rowHeightPadding.
    requiredRowHeight = arrowPointHeight + paddedTextHeight + rowHeightPadding;
    
    // The int cast applies to the difference before halving. Example: paddedTextHeight 20 gives a
    // head height of 28 and a stem thickness of 15.6. The difference is 12.4, which becomes (int)
    // 12 and then 6. The stem then runs 6 px in from the top and bottom of the 28 px head, so it
    // is 16 px tall.
    arrowInset = (int) (arrowPointHeight - (paddedTextHeight * ARROW_THICKNESS_RATIO)) / 2;
    
    // Fixed right column sized for the widest expected "Hh Mm" text plus padding on both sides.
    // Any wider text is not accounted for.
    durationWidth = textPaint.measureText("99h 99m") + textPadding * 2;
    // Sample in the shape of LOCAL_TIME plus the amPm suffix. It is used only for the ellipsis
    // decision.
    timeWidth = textPaint.measureText("00:00p");
    
    // Chevron point element
    arrowPointPath = new Path();
    // Open triangle with its tip at (0, h/2) and its base at x = -arrowPointWidth. After
    // translating to bounds.right, the tip touches the right edge. The fill closes the contour.
    arrowPointPath.moveTo(-arrowPointWidth, 0);
    arrowPointPath.lineTo(0, arrowPointHeight / 2f);
    arrowPointPath.lineTo(-arrowPointWidth, arrowPointHeight);

    // Truncated here, while onMeasure rounds the same height up.
    setMinimumHeight((int) requiredRowHeight);
    setMinimumWidth(MIN_WIDTH);
    
    // Default format, replaced by the one passed to setValue.
    currencyFormat = CurrencyFormat.newBuilder().noDecimals().withMaximumDigits(MAX_PRICE_DIGITS).build();
    
    // The layout editor never calls setValue, and onDraw dereferences sliceInfo. Outside edit
    // mode, setValue must run before the first draw.
    if (isInEditMode()) {
      populateWithSampleData();
    }
  } 
  
  /**
   * Populates this view with {@code sliceInfo}.
   *  
   * @param sliceInfo the slice description
   * @param price the price to display for the slice
   * @param maxPrice the largest price shown, used to size the price column
   * @param currencyFormat how to format prices
   */
  public void setValue(SliceInfo sliceInfo, Money price, Money maxPrice, CurrencyFormat currencyFormat) {
    this.sliceInfo = sliceInfo;
    this.price = price;
    this.currencyFormat = currencyFormat;
    
    if (sliceInfo.isPreferredCabin()) {
      arrowPaint.setColor(arrowColorPrimary);
    }
    else {
      arrowPaint.setColor(arrowColorAlt);
    }

    Duration travelTime = sliceInfo.getTravelTime();

    StringBuilder sb = new StringBuilder();
    // Total hours, while minutes are reduced mod 60. Example: 135 minutes gives "2h 15m", and 45
    // minutes gives "45m". The hours part is omitted at 0, but minutes always appear: 120 minutes
    // gives "2h 0m".
    int hrs = (travelTime.toStandardHours().getHours()); 
    int min = (travelTime.toStandardMinutes().getMinutes()) % 60; 
    if (hrs > 0) {
      sb.append(hrs).append("h ");
    }
    sb.append(min).append("m");
    
    durationText = sb.toString();
    
    String maxPriceText = currencyFormat.format(maxPrice);
    // Sized from maxPrice, not price, so every row built with the same maxPrice lines its arrows
    // up. The 4 paddings become the gap between the right-aligned price and the first arrow.
    priceWidth = pricePaint.measureText(maxPriceText) + textPadding * 4;
    
    // The departure date sits under the price in the same column, so the column widens if the date
    // text is wider.
    if (sliceInfo.isDepartureDateVisible()) {
      float departDateWidth = textPaint.measureText(SHORT_DATE.print(sliceInfo.getDeparture()));
      if (departDateWidth > priceWidth) {
        priceWidth =  textPadding * 4 + departDateWidth;
      }
    }
    
    // Only a redraw is needed. onMeasure depends on nothing set here.
    invalidate();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Height is always requiredRowHeight, rounded up, whatever heightMeasureSpec says. Width
    // honors the spec with MIN_WIDTH as the suggested minimum.
    setMeasuredDimension(
        getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
        (int) Math.ceil(requiredRowHeight));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    Resources res = getResources();

    viewBounds.set(0, 0, getWidth(), getHeight());
    
    // remove the padding
    viewBounds.inset(0, (int) rowHeightPadding);

    int wView = viewBounds.width();
    int hView = viewBounds.height();
    
    // Remember the last drawn size
    if (wView != lastClipWidth || hView != lastClipHeight) {
      lastClipWidth = wView;
      lastClipHeight = hView;
    }
    
    topRow.set(viewBounds);
    topRow.bottom = viewBounds.top + (int) arrowPointHeight;
    bottomRow.set(viewBounds);
    bottomRow.top = topRow.bottom;
    
    
    // ascent is negative, so this puts the top of the text at the top of the bottom row, then
    // drops it by textPadding.
    float textBaselineBottomRow = bottomRow.top - textPaint.ascent();
    textBaselineBottomRow += textPadding;
    FontMetrics fm = textPaint.getFontMetrics();
    float textHeight = fm.descent - fm.ascent;
    // Recomputed from textPaint. Top-row text has its baseline half a text height above the arrow
    // row's bottom edge.
    float textBaselineTopRow = topRow.bottom - textHeight / 2;

    // Display Price
    pricePaint.setTextAlign(Align.RIGHT);
    // Right-aligned so prices of different widths share a right edge, textPadding * 4 short of the
    // arrows.
    canvas.drawText(currencyFormat.format(price), viewBounds.left + (priceWidth - textPadding * 4), textBaselineTopRow, pricePaint);
    
    // Display Duration (top right)
    textPaint.setTextAlign(Align.RIGHT);
    canvas.drawText(durationText, viewBounds.right, textBaselineTopRow, textPaint);
    
    // Display Departure Date (bottom left)
    if (sliceInfo.isDepartureDateVisible()) {
      textPaint.setTextAlign(Align.RIGHT);
      canvas.drawText(SHORT_DATE.print(sliceInfo.getDeparture()), viewBounds.left + (priceWidth - textPadding * 4), textBaselineBottomRow, textPaint);
    }

    // Display Arrival Date (bottom right)
    if (sliceInfo.isNextDayArrival()) {
      // Display the overnight warning icon
      Drawable overnight = res.getDrawable(R.drawable.overnight_small);
      int w = overnight.getIntrinsicWidth();
      int h = overnight.getIntrinsicHeight();
      // The overnight icon sits at the left of the duration column, and the arrival date is
      // right-aligned under the duration.
      int warningLeft = (int) (viewBounds.right - durationWidth);
      overnight.setBounds(warningLeft, bottomRow.top, warningLeft + w, bottomRow.top + h);
      overnight.draw(canvas);
      textPaint.setTextAlign(Align.RIGHT);
      canvas.drawText(SHORT_DATE.print(sliceInfo.getArrival()), viewBounds.right, textBaselineBottomRow, textPaint);
    }

    // Adjust for the space used for the price field and the duration on the right
    viewBounds.left = (int) (viewBounds.left + priceWidth);
    viewBounds.right = (int) (viewBounds.right - durationWidth);
    
    // Integer division. Example: a 600 px view with priceWidth 80 and durationWidth 70 leaves 450
    // px, so 3 legs get 150 px each. Any remainder pixels stay empty at the right. getLegs() must
    // not be empty, or this throws ArithmeticException.
    final int legWidth = viewBounds.width() / sliceInfo.getLegs().size();
    
    // Fall back to the three-arrow ellipsis layout when an equal share cannot hold a time label
    // plus an arrowhead. Example: timeWidth 40 and arrowPointWidth 13 need at least 53 px per leg.
    boolean useEllipsisView = legWidth < (timeWidth + arrowPointWidth);
    
    if (useEllipsisView) {
      drawEllipsisSlice(canvas, res, viewBounds, topRow, textBaselineTopRow,
                        bottomRow, textBaselineBottomRow);
    }
    else {
      drawStandardSlice(canvas, res, viewBounds, topRow, textBaselineTopRow,
                        textBaselineBottomRow, legWidth);
    }
  }
  
  /**
   * Draws a slice using the "standard" view, which draws each leg in equal increments and
   * displays the connecting airports and warnings.  All the times are displayed for each leg
   * in the slice.
   */
  private void drawStandardSlice(Canvas canvas, Resources res, Rect viewBounds,
                                 Rect topRow, float textBaselineTopRow,
                                 float textBaselineBottomRow, final int legWidth) {
    // Used to indicate which leg is being drawn.
    Rect legBounds = new Rect(viewBounds);
    // Initialized, rect will be updated / reused in following loop
    legBounds.right = legBounds.left + legWidth;

    int padLegStart = 0;
    Rect arrowBounds = new Rect();
    
    Iterator<ResultPb.Leg> itLegs = sliceInfo.getLegs().iterator();
    // Legs and connections advance in lockstep, so connection i is the stop after leg i. Once the
    // connections run out, cxn stays null.
    Iterator<ResultPb.Connection> itConn = sliceInfo.getConnections().iterator();
     
    int index = 0;
    
    while (itLegs.hasNext()) {
      ResultPb.Leg leg = itLegs.next();
      ResultPb.Connection cxn = null;
      if (itConn.hasNext()) {
        cxn = itConn.next();
      }
      
      DateTime legDeparture = ResultProtoUtils.protoToDateTime(leg.getDeparture());
      DateTime legArrival = ResultProtoUtils.protoToDateTime(leg.getArrival());
      
      int originalLeft = legBounds.left;
      
      // Must pad ourself if we previously had a warning
      if (padLegStart > 0) {
        legBounds.left += padLegStart;
        padLegStart = 0;
      }
      
      if (itLegs.hasNext()) {
        // draw the connecting airport; the final destination is drawn separately
        airportPaint.setTextAlign(Align.CENTER);
        // Drawn before the warning and margin adjustments shrink legBounds.right, so the code
        // centers on the true boundary between two legs.
        canvas.drawText(leg.getDestination(), legBounds.right, textBaselineBottomRow, airportPaint);
      }
      
      if (cxn != null && cxn.getWarningCount() > 0) {
        List<Connection.Warning> warnings =
          ImmutableList.copyOf(Iterables.transform(cxn.getWarningList(),
                           Enums.stringConverter(Connection.Warning.class)));

        // Only the first warning of a connection gets an icon here. The ellipsis view shows all of
        // them.
        Drawable drawable = res.getDrawable(
            WarningIcons.STANDARD.get(warnings.get(0)));

        // Draw  the icon
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        
        int halfWidth = w / 2;
        int halfHeight = h / 2;

        // Center the icon on the right edge of the leg
        drawable.setBounds(legBounds.right - halfWidth, (int) topRow.exactCenterY() - halfHeight,
                           legBounds.right + halfWidth, (int) topRow.exactCenterY() + halfHeight);
        drawable.draw(canvas);
        legBounds.right -= halfWidth;  // Push the arrow further left
        // The icon straddles the boundary. This leg gives up its half, and the next leg starts
        // half an icon plus warningIconPaddingRight to the right of the boundary.
        padLegStart = (int) (halfWidth + warningIconPaddingRight); // Start next arrow further right
      }
      
      // adjust the leg to account for the 'margin' on the right
      legBounds.right = (int) (legBounds.right - legMarginRight);
      
      arrowBounds.set(topRow);
      // The arrow takes the leg's horizontal span and the top row's vertical span.
      arrowBounds.intersect(legBounds);
      
      // Draw the leg arrow
      drawArrow(canvas, arrowBounds);
      
      // Only the first leg shows a departure time and origin, and only the last leg its arrival
      // and destination.
      if (index == 0) {
        // Draw departure time
        timesTextPaint.setTextAlign(Align.LEFT);        
        canvas.drawText(LOCAL_TIME.print(legDeparture) + amPm(legDeparture),
                        arrowBounds.left + textPadding, textBaselineTopRow, timesTextPaint);
        
        // Draw departure airport                        
        if (sliceInfo.showEndpointAirports()) {
          airportPaint.setTextAlign(Align.LEFT);
          canvas.drawText(leg.getOrigin(), arrowBounds.left, textBaselineBottomRow, airportPaint);
        }
      }
      
      if (!itLegs.hasNext()) {
        timesTextPaint.setTextAlign(Align.RIGHT);        
        canvas.drawText(LOCAL_TIME.print(legArrival) + amPm(legArrival),
                        arrowBounds.right - textPadding - arrowPointWidth,
                        textBaselineTopRow, timesTextPaint);

        if (sliceInfo.showEndpointAirports()) {
          airportPaint.setTextAlign(Align.RIGHT);
          canvas.drawText(leg.getDestination(), arrowBounds.right,
                          textBaselineBottomRow, airportPaint);
        }
      }
      
      // Keep updating the left of the bounds. Set the right bound to span the legWidth.
      legBounds.left = originalLeft;
      
      // Move to the next leg
      legBounds.offset(legWidth, 0);
      // offset moved both edges, and the right edge is reset because the warning and margin steps
      // shrank it.
      legBounds.right = legBounds.left + legWidth;      
      index++;      
    }
        
    // With one leg there is no connecting airport, so the label goes under the middle of the arrow
    // area.
    if (sliceInfo.getLegs().size() == 1) {
      airportPaint.setTextAlign(Align.CENTER);
      canvas.drawText("nonstop", viewBounds.exactCenterX(), textBaselineBottomRow,
                      airportPaint);
    }
  }
  
  /**
   * Draws a slice using the "ellipsis" view.  In this view style the first and last
   * leg are slightly larger than the center leg and only the departure/arrival times are displayed
   * for each end.  The airports are indicated on both ends.
   * The bottom row contains a count of intermediate stops ("1 stops") followed by a set of icons.  
   * Each warning is represented by an icon that is presented even if there are two warnings for 
   * a single connection.
   */
  private void drawEllipsisSlice(Canvas canvas, Resources res, Rect viewBounds,
                                 Rect topRow, float textBaselineTopRow, Rect bottomRow,
                                 float textBaselineBottomRow) {
    /* Width of the middle leg */
    final int legWidthCenter = (int) (viewBounds.width() * ELLIPSIS_ARROW_CENTER_PCT);
    /* End legs are equal */
    final int legWidthEdges = (viewBounds.width() - legWidthCenter) / 2;
    
    // Used to indicate which leg is being drawn.
    Rect legBounds = new Rect(viewBounds);
    // Initialized, rect will be updated / reused below
    legBounds.right = legBounds.left + legWidthEdges;
  
    Rect arrowBounds = new Rect();
  
    // First leg
    arrowBounds.set(legBounds);
    arrowBounds.intersect(topRow);
    arrowBounds.right = (int) (arrowBounds.right - legMarginRight);
    drawArrow(canvas, arrowBounds);
    // The ellipsis view uses slice-level endpoints, not the first and last legs.
    DateTime departure = sliceInfo.getDeparture();
    // Draw departure time
    timesTextPaint.setTextAlign(Align.LEFT);        
    canvas.drawText(LOCAL_TIME.print(departure) + amPm(departure),
                    arrowBounds.left + textPadding, textBaselineTopRow, timesTextPaint);
    // Draw departure airport                        
    if (sliceInfo.showEndpointAirports()) {
      airportPaint.setTextAlign(Align.LEFT);
      canvas.drawText(sliceInfo.getOrigin(), arrowBounds.left, textBaselineBottomRow, airportPaint);
    }
  
    legBounds.left += legWidthEdges;
    legBounds.right = legBounds.left + legWidthCenter;
    
    arrowBounds.set(legBounds);
    arrowBounds.intersect(topRow);
    arrowBounds.right = (int) (arrowBounds.right - legMarginRight);
    drawEllipsisArrow(canvas, arrowBounds);
    
    legBounds.left += legWidthCenter;
    legBounds.right = legBounds.left + legWidthEdges;
    
    arrowBounds.set(legBounds);
    arrowBounds.intersect(topRow);
    arrowBounds.right = (int) (arrowBounds.right - legMarginRight);
    drawArrow(canvas, arrowBounds);
  
    DateTime arrival = sliceInfo.getArrival();
    // Draw arrival time
    timesTextPaint.setTextAlign(Align.RIGHT);        
    canvas.drawText(LOCAL_TIME.print(arrival) + amPm(arrival),
                    arrowBounds.right - arrowPointWidth,
                    textBaselineTopRow, timesTextPaint);
  
    if (sliceInfo.showEndpointAirports()) {
      airportPaint.setTextAlign(Align.RIGHT);
      canvas.drawText(sliceInfo.getDestination(), arrowBounds.right,
                      textBaselineBottomRow, airportPaint);
    }
  
    
    // Display the warnings 
    // This will always draw along the entire bottom row of the view
    legBounds.set(viewBounds);   
    legBounds.intersect(bottomRow);
    
    List<Connection.Warning> allWarnings = Lists.newArrayList();
    
    Iterator<ResultPb.Connection> iter = sliceInfo.getConnections().iterator();
    while (iter.hasNext()) {
      ResultPb.Connection connection = iter.next();
      // Warnings from every connection are concatenated without deduplication. Two warnings on one
      // stop give two icons, and overnight is never shown here.
      Collection<Connection.Warning> warnings = Collections2.filter(
          Lists.transform(
              ImmutableList.copyOf(connection.getWarningList()),
              Enums.stringConverter(Connection.Warning.class)),
          new Predicate<Connection.Warning>() {
            @Override
            public boolean apply(Connection.Warning input) {
              // Don't show overnight warning in ellipsed view
              return input != Connection.Warning.overnight;
            }
          });
      allWarnings.addAll(warnings);
    }
    
    // Counts connections, with a plural suffix even for one stop.
    String stopsText = sliceInfo.getConnections().size() + " stops";
    float stopsTextWidth = textPaint.measureText(stopsText);
    int iconDimension = res.getDimensionPixelSize(R.dimen.small_warn_image_size);

    // Example: padding 3, text 40 and two 16 px icons give 3 + 40 + 2 * (16 + 3) = 81 px.
    int ellipsisLabelWidth = (int) (smallWarningIconPaddingRight
                                    + stopsTextWidth
                                    + allWarnings.size() * (iconDimension + smallWarningIconPaddingRight));
    int labelLeft = (int) (legBounds.exactCenterX() - (ellipsisLabelWidth / 2f));
            
    boolean displayLabel;

    if (sliceInfo.showEndpointAirports()) {
      // Show stops label if there is room
      float origWidth = viewBounds.width()
          - (textPaint.measureText(sliceInfo.getOrigin())
              + textPaint.measureText(sliceInfo.getDestination()));

      // Show the stop count only if the row minus both endpoint airport codes is wider than the
      // whole label.
      displayLabel = origWidth > ellipsisLabelWidth; 
    }
    else {
      displayLabel = true;
    }
    
    if (displayLabel) {
      textPaint.setTextAlign(Align.LEFT); 
      canvas.drawText(stopsText, labelLeft, textBaselineBottomRow, textPaint);      
    }
    else {
      // Removing the text (width W) from a centered group keeps the icons centered by moving their
      // start right by W/2. Zeroing stopsTextWidth then keeps the translate below from skipping
      // the missing text.
      labelLeft = (int) (labelLeft + stopsTextWidth / 2f);
      stopsTextWidth = 0;
    }
    
    // Pairs with restore below, so the per-icon translations do not leak to later drawing.
    canvas.save();
    // Starts the icons after the label and centers them vertically in the bottom row using
    // iconDimension. The centering offset uses integer division.
    canvas.translate(labelLeft + stopsTextWidth + smallWarningIconPaddingRight,
                     bottomRow.top + ((bottomRow.height() - iconDimension) / 2));
    
    Iterator<Connection.Warning> warningIter = allWarnings.iterator();
    while (warningIter.hasNext()) {
      Connection.Warning warning = warningIter.next();

      Drawable dr = res.getDrawable(WarningIcons.SMALL.get(warning));
      
      dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
      dr.draw(canvas); 
      // The advance uses iconDimension, not the drawable's intrinsic width, so the spacing is the
      // same for every icon.
      canvas.translate(iconDimension + smallWarningIconPaddingRight, 0);
    }

    canvas.restore();
  }
  
  /**
   * Draws a triangle (the chevron "head") to the right and a
   * straight line to the left. The triangle remains a fixed size and the line is stretched
   * to fill {@code bounds}.
   * <pre>
   *      /
   *  ___/
   *  ___\
   *      \
   * </pre>
   * 
   * @param bounds the area to draw the arrow
   */
  private void drawArrow(Canvas canvas, Rect bounds) {
    canvas.save();
    // The head path is built relative to its tip, so translating to the right edge places it.
    canvas.translate(bounds.right, bounds.top);
    canvas.drawPath(arrowPointPath, arrowPaint);
    canvas.restore();
    // draw the stem of the arrow
    canvas.drawRect(bounds.left,
                    bounds.top + arrowInset,
                    bounds.right - arrowPointWidth,
                    bounds.bottom - arrowInset,
                    arrowPaint);
         
  }

  /**
   * Draws a triangle (the chevron "head") to the right and a dotted line
   * to the left. The triangle remains a fixed size and the line is stretched
   * to fill {@code bounds}. This is the representation used in the ellipsis slice view
   * to represent the collapsed area.
   * <pre>
   *      /
   *  ••  /
   *  ••  \
   *      \
   * </pre>
   * 
   * @param bounds the area to draw the arrow
   */
  private void drawEllipsisArrow(Canvas canvas, Rect bounds) {
    canvas.save();
    canvas.translate(bounds.right, bounds.top);
    canvas.drawPath(arrowPointPath, arrowPaint);
    canvas.restore();
    
    // Finite amount of points to draw
    int points = 4;
    // Example: 100 px bounds with a 13 px head give 87 / 4 = 21.75 px per step.
    float spacing = (bounds.width() - arrowPointWidth) / (float) points;

    // Left dot bounds
    canvas.drawRect(bounds.left,
                    bounds.top + arrowInset,
                    bounds.left + spacing / 2, 
                    bounds.bottom - arrowInset, 
                    arrowPaint); 
    
    // Right dot bounds
    canvas.drawRect(bounds.right - arrowPointWidth - (spacing / 3f),
                    bounds.top + arrowInset,
                    bounds.right - arrowPointWidth + 1,
                    bounds.bottom - arrowInset,
                    arrowPaint);    
    
    // Translate from the start of the arrow tail
    canvas.save();
    // Example: 21.75 / 2.5 = 8.7 px radius, so each dot is 0.8 of a step wide.
    float r = spacing / (float) 2.5;
    // Dots sit at one, two and three steps from the left, on the vertical center.
    canvas.translate(bounds.left + spacing, bounds.exactCenterY());
    canvas.drawCircle(0, 0, r, arrowPaint);
    
    canvas.translate(spacing, 0);
    canvas.drawCircle(0, 0, r, arrowPaint);    
    
    canvas.translate(spacing, 0);
    canvas.drawCircle(0, 0, r, arrowPaint);    

    canvas.restore();    
  }
  
  static String amPm(DateTime dt) {
    // halfdayOfDay is 0 before noon and 1 after, so "h:mm" plus this gives for example "9:05a" or
    // "4:30p".
    int halfday = dt.get(DateTimeFieldType.halfdayOfDay());
    return  halfday == 0 ? "a" : "p";
  }
  
  private void populateWithSampleData() {
    ResultPb.Money cost1 = ResultPb.Money.newBuilder().setCurrencyCode("USD").setValueMicros(1100000000L).build();
    ResultPb.Time time1 = ResultPb.Time.newBuilder().setTimestamp(1344544444000L).setTimezoneOffset(-4*60).build();
    ResultPb.Time time2 = ResultPb.Time.newBuilder().setTimestamp(1344549744000L).setTimezoneOffset(-7*60).build();
    ResultPb.Time time3 = ResultPb.Time.newBuilder().setTimestamp(1344551744000L).setTimezoneOffset(-7*60).build();
    ResultPb.Time time4 = ResultPb.Time.newBuilder().setTimestamp(1344554944000L).setTimezoneOffset(-7*60).build();
    ResultPb.Time time5 = ResultPb.Time.newBuilder().setTimestamp(1344567000000L).setTimezoneOffset(-7*60).build();
    ResultPb.Time time6 = ResultPb.Time.newBuilder().setTimestamp(1344600000000L).setTimezoneOffset(-7*60).build();
    ResultPb.Leg leg1 = ResultPb.Leg.newBuilder()
        .setAircraft("777")
        .setDeparture(time1)
        .setArrival(time2)
        .addAmenity("Meal")
        .addAmenity("Internet")
        .setCabin(ResultPb.Cabin.BUSINESS)
        .setCo2Emissions(2000)
        .setConnection(
            ResultPb.Connection.newBuilder()
                .setDuration(55)
                .addWarning(Connection.Warning.riskyConnection.name()))
        .setOrigin("BOS")
        .setDestination("ORD")
        .setDistance(1000)
        .setDuration((int) ((time2.getTimestamp() - time1.getTimestamp()) / 60000))
        .setFlight("AA123")
        .setHash("1") 
        .setUniqueId(1)
        .addWarning(Connection.Warning.riskyConnection.name())
        .addWarning(Connection.Warning.tightConnection.name())
        .build();
    ResultPb.Leg leg2 = ResultPb.Leg.newBuilder()
        .setAircraft("777")
        .setDeparture(time2)
        .setArrival(time3)
        .addAmenity("Meal")
        .addAmenity("Internet")
        .setCabin(ResultPb.Cabin.BUSINESS)
        .setCo2Emissions(2000)
        .setConnection(
            ResultPb.Connection.newBuilder()
                .setDuration(55))
        .setOrigin("ORD")
        .setDestination("LAX")
        .setDistance(1000)
        .setDuration((int) ((time3.getTimestamp() - time2.getTimestamp()) / 60000))
        .setFlight("AA123")
        .setHash("2")
        .setUniqueId(2)
        .build();
    ResultPb.Leg leg3 = ResultPb.Leg.newBuilder()
        .setAircraft("777")
        .setDeparture(time3)
        .setArrival(time4)
        .addAmenity("Meal")
        .addAmenity("Internet")
        .setCabin(ResultPb.Cabin.BUSINESS)
        .setCo2Emissions(2000)
        .setConnection(
            ResultPb.Connection.newBuilder()
                .setDuration(55))
        .addWarning(Connection.Warning.riskyConnection.name())
        .setOrigin("ORD")
        .setDestination("SFO")
        .setDistance(1000)
        .setDuration((int) ((time4.getTimestamp() - time3.getTimestamp()) / 60000))
        .setFlight("AA123")
        .setHash("3")
        .setUniqueId(3)
        .build();
    ResultPb.Leg leg4 = ResultPb.Leg.newBuilder()
        .setAircraft("777")
        .setDeparture(time4)
        .setArrival(time5)
        .addAmenity("Meal")
        .addAmenity("Internet")
        .setCabin(ResultPb.Cabin.COACH)
        .setCo2Emissions(2000)
        .setConnection(
            ResultPb.Connection.newBuilder()
                .setDuration(55))
        .setOrigin("SFO")
        .setDestination("LAS")
        .setDistance(1000)
        .setDuration((int) ((time5.getTimestamp() - time4.getTimestamp()) / 60000))
        .setFlight("AA123")
        .setHash("4")
        .setUniqueId(4)
        .build();
    ResultPb.Leg leg5 = ResultPb.Leg.newBuilder()
        .setAircraft("777")
        .setDeparture(time1)
        .setArrival(time6)
        .addAmenity("Meal")
        .addAmenity("Internet")
        .setCabin(ResultPb.Cabin.BUSINESS)
        .setCo2Emissions(2000)
        .setConnection(
            ResultPb.Connection.newBuilder()
                .setDuration(55))
        .setOrigin("SFO")
        .setDestination("LAX")
        .setDistance(1000)
        .setDuration((int) ((time6.getTimestamp() - time1.getTimestamp()) / 60000))
        .setFlight("AA123")
        .setHash("5")
        .setUniqueId(5)
        .addWarning(Connection.Warning.overnight.name())
        .setOperationalDisclosure(
            ResultPb.OperationalDisclosure.newBuilder()
                .setAirlineCode("AA")
                .setText("Blah blah"))
        .build();
    ResultPb.Segment segment1 = ResultPb.Segment.newBuilder()
        .setCarrier("AA")
        .addCabin(ResultPb.Cabin.BUSINESS)
        .setHash("1")
        .setUniqueId(1)
        .addLegIndex(0)
        .setConnection(
            ResultPb.Connection.newBuilder()
                .setDuration(50)
                .addWarning(Connection.Warning.riskyConnection.name()))
        .addLegIndex(1)
        .build();
    ResultPb.Segment segment2 = ResultPb.Segment.newBuilder()
        .setCarrier("AA")
        .addCabin(ResultPb.Cabin.BUSINESS)
        .setHash("2")
        .setUniqueId(2)
        .addLegIndex(0)
        .build();
    ResultPb.Segment segment3 = ResultPb.Segment.newBuilder()
        .setCarrier("AA")
        .addCabin(ResultPb.Cabin.BUSINESS)
        .setHash("3")
        .setUniqueId(3)
        .addLegIndex(2)
        .setConnection(
            ResultPb.Connection.newBuilder()
                .setDuration(40)
                .addWarning(Connection.Warning.riskyConnection.name())
                .addWarning(Connection.Warning.tightConnection.name()))
        .addLegIndex(3)
        .build();
    ResultPb.Segment segment4 = ResultPb.Segment.newBuilder()
        .setCarrier("AA")
        .addCabin(ResultPb.Cabin.BUSINESS)
        .setHash("4")
        .setUniqueId(4)
        .addLegIndex(4)
        .build();
    ResultPb.Slice slice1 = ResultPb.Slice.newBuilder()
        .setDeparture(time1)
        .setArrival(time3)
        .setCarrierCode("AA")
        .setOrigin("BOS")
        .setDestination("LAX")
        .setUniqueId(1)
        .setHash("1")
        .addSegmentIndex(0)
        .build();
    ResultPb.Slice slice2 = ResultPb.Slice.newBuilder()
        .setDeparture(time3)
        .setArrival(time5)
        .setCarrierCode("AA")
        .setOrigin("BOS")
        .setDestination("LAX")
        .setUniqueId(2)
        .addSegmentIndex(1)
        .addSegmentIndex(2)
        .setHash("2")
        .build();
    ResultPb.Slice slice3 = ResultPb.Slice.newBuilder()
        .setDeparture(time1)
        .setArrival(time6)
        .setCarrierCode("AA")
        .setOrigin("BOS")
        .setDestination("LAX")
        .setUniqueId(3)
        .addSegmentIndex(3)
        .setHash("3")
        .build();
    ResultPb.Solution solution1 = ResultPb.Solution.newBuilder()
          .setCarrier("AA")
          .setDisplayTotal(cost1)
          .setId("1")
          .setMaxStops(1)
          .setMinCabin(ResultPb.Cabin.COACH)
          .setSaleTotal(cost1)
          .addSliceIndex(0)
          .build();
    ResultPb.Solution solution2 = ResultPb.Solution.newBuilder()
        .setCarrier("AA")
        .setDisplayTotal(cost1)
        .setId("2")
        .setMaxStops(3)
        .setMinCabin(ResultPb.Cabin.COACH)
        .setSaleTotal(cost1)
        .addSliceIndex(1)
        .build();
    ResultPb.Solution solution3 = ResultPb.Solution.newBuilder()
        .setCarrier("AA")
        .setDisplayTotal(cost1)
        .setId("3")
        .setMaxStops(0)
        .setMinCabin(ResultPb.Cabin.COACH)
        .setSaleTotal(cost1)
        .addSliceIndex(1)
        .build();
    ResultPb.Result.Builder result = ResultPb.Result.newBuilder()
        .addLeg(leg1)
        .addLeg(leg2)
        .addLeg(leg3)
        .addLeg(leg4)
        .addLeg(leg5)
        .addSegment(segment1)
        .addSegment(segment2)
        .addSegment(segment3)
        .addSegment(segment4)
        .addSlice(slice1)
        .addSlice(slice2)
        .addSlice(slice3)
        .addSolution(solution1)
        .addSolution(solution2)
        .addSolution(solution3);
    Money price = new Money(234500000000L, CurrencyCode.MAD);
    
    // Math.round(random * 2) picks slice 0, 1 or 2 with odds of 1/4, 1/2 and 1/4.
    SliceInfo sliceInfo = new SliceInfo(new Result(result), Cabin.BUSINESS, result.getSlice((int) Math.round(Math.random() * 2)));
    
    sliceInfo.setDepartureDateVisible(true);
    sliceInfo.setShowEndpointAirports(true);
        
    // Supplies the maxPrice that sizes the price column in the editor preview.
    this.setValue(sliceInfo, price, Money.fromString("USD1000"), CurrencyFormat.newBuilder().noDecimals().build());
  }
  
  /**
   * Utility to reconcile a desired size and state, with constraints imposed
   * by a MeasureSpec.  Will take the desired size, unless a different size
   * is imposed by the constraints.  The returned value is a compound integer,
   * with the resolved size in the {@link #MEASURED_SIZE_MASK} bits and
   * optionally the bit {@link #MEASURED_STATE_TOO_SMALL} set if the
   * resulting size is smaller than the size the view wants to be.
   * 
   * @param size How big the view wants to be.
   * @param measureSpec Constraints imposed by the parent.
   * @return Size information bit mask as defined by
   * {@link #MEASURED_SIZE_MASK} and {@link #MEASURED_STATE_TOO_SMALL}.
   */
  public static int resolveSizeAndState(int size, int measureSpec, int childMeasuredState) {
    int result = size;
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize =  MeasureSpec.getSize(measureSpec);
    switch (specMode) {
    case MeasureSpec.UNSPECIFIED:
        result = size;
        break;
    case MeasureSpec.AT_MOST:
        if (specSize < size) {
            // The parent allows less than desired, so take its limit and flag the result as too
            // small.
            result = specSize|MEASURED_STATE_TOO_SMALL;
        } else {
            result = size;
        }
        break;
    case MeasureSpec.EXACTLY:
        result = specSize;
        break;
    }
    // Only the state bits of childMeasuredState are merged in.
    return result | (childMeasuredState & MEASURED_STATE_MASK);
  }
  
  static <T> T first(List<T> list) {
    // Throws IndexOutOfBoundsException on an empty list.
    return list.get(0);
  }
  
  static <T> T last(List<T> list) {
    // Throws IndexOutOfBoundsException on an empty list.
    return list.get(list.size() - 1);
  }
}
