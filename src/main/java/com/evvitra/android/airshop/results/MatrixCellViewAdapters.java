/*
 * Builds the views for every cell kind of a solution price matrix: column and row headers for
 * dates, stop counts, airports and carriers, plus the price cells themselves. Each nested adapter
 * implements CellViewAdapter.getView, which receives a possibly recycled view, the value, and two
 * Position values; position1 LAST selects bottom-edge backgrounds and position2 LAST selects
 * right-edge backgrounds. Adapters built on a single text view reuse the passed view when safeCast
 * accepts its type, while the layout-based headers inflate a fresh layout on every call.
 * DATE_FORMAT, safeCast and isSingletonRange are shared by the nested classes.
 */
package com.evvitra.android.airshop.results;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.onthefly.boombox.SolutionPrice;
import com.google.android.apps.onthefly.boombox.data.Airport;
import com.google.android.apps.onthefly.boombox.data.Carrier;
import com.google.android.apps.onthefly.common.CurrencyFormat;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.collect.BoundType;
import com.google.common.collect.Range;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.content.AirlineIconCache;
import com.evvitra.android.airshop.content.ContentHandler;
import com.evvitra.android.airshop.view.AdaptiveTextView;
import com.evvitra.android.airshop.view.TruncatedTextBuilder;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * {@link SolutionPriceMatrixView.CellViewAdapter} implementations
 */
public class MatrixCellViewAdapters {
  /**
   * Joda formatters are immutable, so one static instance serves every date header; the pattern
   * prints an abbreviated weekday, short month and day of month.
   */
  private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("E, MMM d");
  private MatrixCellViewAdapters() {}
  
  int rowHeight(Context context) {
    return (int) context.getResources().getDisplayMetrics().density;
  }
  
  @SuppressWarnings("unchecked")
  private static <T extends View> T safeCast(View v, Class<T> type) {
    return (v != null && type.isAssignableFrom(v.getClass())) ? (T)type.cast(v) : null;
  }
  
  /**
   * returns true if r contains a single element
   */
  private static boolean isSingletonRange(Range<?> r) {
    return r.lowerEndpoint().equals(r.upperEndpoint()) &&
        r.lowerBoundType().equals(BoundType.CLOSED) &&
        r.upperBoundType().equals(BoundType.CLOSED);
  }
  
  /**
   * Column header that shows "Depart" above the formatted date, ignoring v and inflating a new
   * layout each call.
   */
  public static class DepartDateColumnHeaders implements
  SolutionPriceMatrixView.CellViewAdapter<LocalDate> {
    private LayoutInflater inflater;

    public DepartDateColumnHeaders(Context context) {
      inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(View v, LocalDate value,
        SolutionPriceMatrixView.Position position1,
        SolutionPriceMatrixView.Position position2) {
      // Inflating with a null root discards the layout params declared on the layout's root, so
      // the enclosing matrix view decides this header's size.
      LinearLayout rowHead =
        (LinearLayout)inflater.inflate(R.layout.two_line_column_header, null);
      TextView text1 = (TextView)rowHead.findViewById(R.id.text_line_1);
      TextView text2 = (TextView)rowHead.findViewById(R.id.text_line_2);
      // position2 is the column position, so only the last column gets the right-edge background
      // variant.
      if (position2 == SolutionPriceMatrixView.Position.LAST) {
        rowHead.setBackgroundResource(R.drawable.matrix_stops_right);
      } else {
        rowHead.setBackgroundResource(R.drawable.matrix_stops);
      }
      text1.setText("Depart");
      text2.setText(DATE_FORMAT.print(value));
      rowHead.setGravity(Gravity.CENTER);
      return rowHead;

    }
  }
  
  /**
   * Same as the depart column header except for the "Return" label and a smaller date line.
   */
  public static class ReturnDateColumnHeaders implements
  SolutionPriceMatrixView.CellViewAdapter<LocalDate> {
    private LayoutInflater inflater;

    public ReturnDateColumnHeaders(Context context) {
      inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(View v, LocalDate value,
        SolutionPriceMatrixView.Position position1,
        SolutionPriceMatrixView.Position position2) {
      LinearLayout rowHead =
        (LinearLayout)inflater.inflate(R.layout.two_line_column_header, null);
      TextView text1 = (TextView)rowHead.findViewById(R.id.text_line_1);
      TextView text2 = (TextView)rowHead.findViewById(R.id.text_line_2);
      if (position2 == SolutionPriceMatrixView.Position.LAST) {
        rowHead.setBackgroundResource(R.drawable.matrix_stops_right);
      } else {
        rowHead.setBackgroundResource(R.drawable.matrix_stops);
      }
      text1.setText("Return");
      text2.setText(DATE_FORMAT.print(value));
      // The one-argument setTextSize uses scaled pixels, so the date line is 12sp.
      text2.setTextSize(12.0f);
      rowHead.setGravity(Gravity.CENTER);
      return rowHead;
    }
  }
  
  /**
   * Row header for depart dates; unlike the column variant it fixes its own height and is
   * left-aligned.
   */
  public static class DepartDateRowHeaders implements
  SolutionPriceMatrixView.CellViewAdapter<LocalDate> {
    private LayoutInflater inflater;

    public DepartDateRowHeaders(Context context) {
      inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(View v, LocalDate value,
        SolutionPriceMatrixView.Position position1,
        SolutionPriceMatrixView.Position position2) {
      LinearLayout rowHead =
        (LinearLayout)inflater.inflate(R.layout.two_line_column_header, null);
      // Uses the same matrix_row_height dimension as the carrier and price cells, so header rows
      // line up with their cell rows; width still wraps the text.
      int height = rowHead.getResources().getDimensionPixelSize(R.dimen.matrix_row_height);
      rowHead.setLayoutParams(new LinearLayout.LayoutParams(
          LayoutParams.WRAP_CONTENT,
          height));
      TextView text1 = (TextView)rowHead.findViewById(R.id.text_line_1);
      TextView text2 = (TextView)rowHead.findViewById(R.id.text_line_2);
      // position1 is the row position, so only the last row gets the bottom-edge background.
      if (position1 == SolutionPriceMatrixView.Position.LAST) {
        rowHead.setBackgroundResource(R.drawable.matrix_carrier_bottom);
      } else {
        rowHead.setBackgroundResource(R.drawable.matrix_carrier);
      }
      text1.setText("Depart");
      text2.setText(DATE_FORMAT.print(value));
      rowHead.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      return rowHead;
    }
  }
  
  /**
   * Labels columns by a range of stop counts, reusing the passed view when it is a TextView.
   */
  public static class MaxStopsColumnHeaders implements
  SolutionPriceMatrixView.CellViewAdapter<Range<Integer>> {
    private Context context;

    public MaxStopsColumnHeaders(Context context) {
      this.context = context;
    }

    @Override
    public View getView(View v, Range<Integer> value,
        SolutionPriceMatrixView.Position position1,
        SolutionPriceMatrixView.Position position2) {
      TextView text = safeCast(v, TextView.class);
      if (text == null) {
        text = new TextView(context);
        // The text size is set only when the view is created, so a reused view keeps whatever size
        // it already had.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
      }
      if (position2 == SolutionPriceMatrixView.Position.LAST) {
        text.setBackgroundResource(R.drawable.matrix_stops_right);
      } else {
        text.setBackgroundResource(R.drawable.matrix_stops);
      }
      SpannableStringBuilder builder = new SpannableStringBuilder();
      // Range.singleton(0) equals closed(0, 0), giving "Nonstop"; closed(2, 2) gives "Up to" on
      // one line and "2 Stops" below; closed(1, 3) falls to the last branch and gives "1+ Stops".
      if (value.equals(Range.singleton(0))) {
        builder.append("Nonstop");
      } else if (isSingletonRange(value)) {
        // shrink the "Up to" prefix
        builder.append("Up to\n").setSpan(new RelativeSizeSpan(0.8f), 0, 5, 0);
        // The span above covers offsets 0 to 5 of a builder that started empty, i.e. exactly "Up
        // to", leaving the newline and count at full size; the count is 1 only for closed(1, 1),
        // which takes the singular form.
        if (value.lowerEndpoint().intValue() == 1) {
          builder.append("1 Stop");
        } else {
          builder.append(value.lowerEndpoint() + " Stops");
        }
      } else {
        builder.append(value.lowerEndpoint() + "+ Stops");
      }
      text.setText(builder);
      text.setGravity(Gravity.CENTER);
      return text;
    }
  }
  
  /**
   * Column header with the airport code on the first line and its name on a smaller second line,
   * inflated fresh on every call.
   */
  public static class AirportColumnHeaders implements
      SolutionPriceMatrixView.CellViewAdapter<Airport> {
    private final Context context;
    private final LayoutInflater inflater;
    public AirportColumnHeaders(Context context) {
      this.context = context;
      this.inflater = LayoutInflater.from(context);
    }
    
    @Override
    public View getView(View v, Airport item, SolutionPriceMatrixView.Position position1,
        SolutionPriceMatrixView.Position position2) {
      LinearLayout rowHead =
          (LinearLayout)inflater.inflate(R.layout.two_line_row_header, null);
      TextView text1 = (TextView)rowHead.findViewById(R.id.text_line_1);
      TextView text2 = (TextView)rowHead.findViewById(R.id.text_line_2);
      if (position2 == SolutionPriceMatrixView.Position.LAST) {
        rowHead.setBackgroundResource(R.drawable.matrix_stops_right);
      } else {
        rowHead.setBackgroundResource(R.drawable.matrix_stops);
      }
      text1.setText(item.getCode());
      text2.setText(new TruncatedTextBuilder().appendTruncateAtEnd(item.getName()).build());
      // The appearance is applied before setTextSize so the 12sp size overrides the size from the
      // Small style; swapping the two calls would let the style's size win.
      text2.setTextAppearance(context, android.R.style.TextAppearance_Small);
      text2.setTextSize(12.0f);
      rowHead.setGravity(Gravity.CENTER);
      return rowHead;
    }
    
  }

  /**
   * Row header version of the airport header: fixed row height, bottom-edge background by row, and
   * the name keeps the Small style's own size.
   */
  public static class AirportRowHeaders implements
      SolutionPriceMatrixView.CellViewAdapter<Airport> {
    private final Context context; 
    private final LayoutInflater inflater;
    public AirportRowHeaders(Context context) {
      this.context = context;
      this.inflater = LayoutInflater.from(context);
    }
    
    @Override
    public View getView(View v, Airport item, SolutionPriceMatrixView.Position position1,
        SolutionPriceMatrixView.Position position2) {
      LinearLayout rowHead =
          (LinearLayout)inflater.inflate(R.layout.two_line_row_header, null);
      TextView text1 = (TextView)rowHead.findViewById(R.id.text_line_1);
      TextView text2 = (TextView)rowHead.findViewById(R.id.text_line_2);
      int height = rowHead.getResources().getDimensionPixelSize(R.dimen.matrix_row_height);
      rowHead.setLayoutParams(new LinearLayout.LayoutParams(
          LayoutParams.WRAP_CONTENT,
          height));
      if (position1 == SolutionPriceMatrixView.Position.LAST) {
        rowHead.setBackgroundResource(R.drawable.matrix_carrier_bottom);
      } else {
        rowHead.setBackgroundResource(R.drawable.matrix_carrier);
      }
      text1.setText(item.getCode());
      text2.setText(new TruncatedTextBuilder().appendTruncateAtEnd(item.getName()).build());
      text2.setTextAppearance(context, android.R.style.TextAppearance_Small);
      rowHead.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      return rowHead;
    }
    
  }

  /**
   * Row header showing a carrier's short name with its airline icon loaded asynchronously through
   * AirlineIconCache into the left compound drawable.
   */
  public static class CarrierRowHeaders
      implements SolutionPriceMatrixView.CellViewAdapter<Carrier> {
    /**
     * Threshold for handleContent: an icon that arrives within this many milliseconds of the
     * request is swapped in directly instead of faded.
     */
    private static final long FRAME_DELAY_MILLIS = 33;
    /**
     * Duration in milliseconds passed to TransitionDrawable.startTransition for the icon
     * cross-fade.
     */
    private static final int TRANSITION_DURATION = 100;
    private final Context context;
    private final AirlineIconCache airlineIcons;
    public CarrierRowHeaders(Context context, AirlineIconCache airlineIcons) {
      this.context = context;
      this.airlineIcons = airlineIcons;
    }
    
    @Override
    public View getView(View v, Carrier item, SolutionPriceMatrixView.Position position1,
        SolutionPriceMatrixView.Position position2) {
      AdaptiveTextView text = safeCast(v, AdaptiveTextView.class);
      // Height, padding, appearance and minimum scale are applied only to a newly created view; a
      // recycled one keeps its earlier setup.
      if (text == null) {
        text = new AdaptiveTextView(context);
        text.setHeight(text.getResources().getDimensionPixelSize(R.dimen.matrix_row_height));
        // Converts 5dp to pixels with the display metrics, e.g. 10 pixels at density 2.0.
        text.setCompoundDrawablePadding((int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 5,
            context.getResources().getDisplayMetrics()));
        text.setTextAppearance(context, R.style.TextAppearance_MatrixSummary_CarrierRow);
        text.setMinTextScaleX(0.8f);
      }
      if (position1 == SolutionPriceMatrixView.Position.LAST) {
        text.setBackgroundResource(R.drawable.matrix_carrier_bottom);
      } else {
        text.setBackgroundResource(R.drawable.matrix_carrier);
      }
      text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      text.setSingleLine(true);
      // The code "*" marks a row covering several carriers, which shows a fixed icon and string
      // and requests no icon.
      if (item.getCode().equals("*")) {
        text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.multi_medium, 0, 0, 0);
        text.setText(R.string.multiple_airlines);
      } else {
        text.setText(item.getShortName());
        // A final copy of text is needed for the anonymous handler to capture.
        final TextView target = text;
        // The placeholder stays until the icon arrives and becomes the first layer of the
        // cross-fade.
        text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unknown_medium, 0, 0, 0);
        // Taken before loadIcon so the handler can measure the load time: a callback 10 ms later
        // sets the icon directly, while one 50 ms later fades from the placeholder over 100 ms.
        final long requestTime = System.currentTimeMillis();
        airlineIcons.loadIcon(AirlineIconCache.Size.MEDIUM, item.getCode(), new ContentHandler<Drawable>() {
          
          @Override
          public void handleContent(Drawable content) {
            // If we've spent a while fetching the icon and it's probably not already cached,
            // animate for a smooth transition.  That way when you're scrolling and new icons
            // are displayed we get a nice fade rather than flickering.
            if (System.currentTimeMillis() - requestTime > FRAME_DELAY_MILLIS) {
              TransitionDrawable td =
                  new TransitionDrawable(new Drawable[] {target.getCompoundDrawables()[0], content});
              target.setCompoundDrawablesWithIntrinsicBounds(td, null, null, null);
              // With cross-fade enabled the old layer fades out while the new one fades in,
              // instead of the new icon being drawn over the old.
              td.setCrossFadeEnabled(true);
              td.startTransition(TRANSITION_DURATION);
            } else {
              target.setCompoundDrawablesWithIntrinsicBounds(content, null, null, null);
            }
          }
        });
      }
      return text;
    }
    
  }

  /**
   * Price cell that shows a rounded price, styles the minimum price specially, and renders missing
   * prices as a disabled "-".
   */
  public static class PriceCells
      implements SolutionPriceMatrixView.CellViewAdapter<SolutionPrice> {
    /**
     * How we handle null prices
     */
    public static enum NullHandling {
      NULL_AS_EMPTY, NULL_AS_BLANK,
    }
    
    private final Context context;
    /**
     * Optional; when null no cell gets the minimum-price style, otherwise a price is compared with
     * equals.
     */
    private final Money minPrice;
    private final NullHandling nullHandling;
    /**
     * Prices pass through Money.roundedUp before this no-decimals formatter is applied.
     */
    private final CurrencyFormat fmt = CurrencyFormat.newBuilder().noDecimals().build();
    public PriceCells(Context context, NullHandling nullHandling) {
      // Omits the minimum price, so no cell is highlighted.
      this(context, nullHandling, null);
    }
    public PriceCells(Context context, NullHandling nullHandling, Money minPrice) {
      this.context = context;
      this.nullHandling = nullHandling;
      this.minPrice = minPrice;
    }
    
    @Override
    public View getView(View v, SolutionPrice item, SolutionPriceMatrixView.Position position1,
        SolutionPriceMatrixView.Position position2) {
      AdaptiveTextView text = safeCast(v, AdaptiveTextView.class);
      // Single-line, scale, gravity, height and base appearance are applied only when the view is
      // new.
      if (text == null) {
        text = new AdaptiveTextView(context);
        text.setSingleLine();
        text.setMinTextScaleX(0.8f);
        text.setGravity(Gravity.CENTER);
        text.setHeight(text.getResources().getDimensionPixelSize(R.dimen.matrix_row_height));
        text.setTextAppearance(context, R.style.TextAppearance_MatrixSummary_PriceCell);
      }
      
      int id;
      if (item == null || (item.getPrice() == null && nullHandling == NullHandling.NULL_AS_EMPTY)) {
        // Background is chosen by corner: last row and column gives bottom-right, last row only
        // gives bottom, last column only gives right, e.g. a middle column of the last row uses
        // matrix_empty_bottom.
        if (position1 == SolutionPriceMatrixView.Position.LAST && position2 == SolutionPriceMatrixView.Position.LAST) {
          id = R.drawable.matrix_empty_bottom_right;
        } else if (position1 == SolutionPriceMatrixView.Position.LAST) {
          id = R.drawable.matrix_empty_bottom;
        } else if (position2 == SolutionPriceMatrixView.Position.LAST) {
          id = R.drawable.matrix_empty_right;
        } else {
          id = R.drawable.matrix_empty;
        }
        
        text.setText("-");
        // Recycled views may have been enabled cells, so these three flags are reset here and set
        // back to true in the other branch.
        text.setEnabled(false);
        text.setClickable(false);
        text.setFocusable(false);
      } else {
        if (position1 == SolutionPriceMatrixView.Position.LAST && position2 == SolutionPriceMatrixView.Position.LAST) {
          id = R.drawable.matrix_cell_bottom_right;
        } else if (position1 == SolutionPriceMatrixView.Position.LAST) {
          id = R.drawable.matrix_cell_bottom;
        } else if (position2 == SolutionPriceMatrixView.Position.LAST) {
          id = R.drawable.matrix_cell_right;
        } else {
          id = R.drawable.matrix_cell;
        }
        
        if (item.getPrice() != null) {
          // An asterisk follows the price when the solution is not in the preferred cabin.
          text.setText(
              fmt.format(item.getPrice().roundedUp()) +
              (item.isPreferredCabin() ? "" : "*"));
          // The appearance is set in both cases because a recycled view may still carry the
          // minimum-price style from an earlier cell.
          if (minPrice != null && item.getPrice().equals(minPrice)) {
            text.setTextAppearance(context, R.style.TextAppearance_MatrixSummary_PriceCell_MinimumPrice);
          } else {
            text.setTextAppearance(context, R.style.TextAppearance_MatrixSummary_PriceCell);
          }
        }
        text.setEnabled(true);
        text.setClickable(true);
        text.setFocusable(true);
      }
      
      // Set once after either branch has picked the drawable id.
      text.setBackgroundResource(id);
      
      return text;
    }
    
  }
}
