/*
 * Binds each row of a saved-itinerary cursor to a list item showing carrier logos, departure date
 * with passengers, route text, airports, price and a checkbox. Column indices are cached from
 * whatever cursor the constructor, swapCursor or changeCursor receives. bindView reads those
 * columns, decodes the stored result protobuf and input JSON, and derives per-seat prices. newView
 * stores a ViewHolder in the row's tag; bindView fills it and records the cursor position, which
 * the shared checkbox listener reports to the caller's OnItemSelectorClickListener.
 */
package com.evvitra.android.airshop.history;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.Passengers;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.CurrencyFormat;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.protobuf.InvalidProtocolBufferException;
import com.evvitra.android.airshop.DateUtils;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.PassengerTypes;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.StandardPassengerTypes;
import com.evvitra.android.airshop.content.AirlineIconCache;
import com.evvitra.android.airshop.content.CrossFadeOnLoad;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;

public class SavedItinerariesAdapter extends CursorAdapter {
  private static final boolean DEBUG = false;
  private static final String TAG = Logging.createTag("SavedItinerariesAdapter");

  /**
   * Separator between the date and the passenger text: a middle dot with a space on each side.
   */
  private static final String MIDPOINT = " \u00b7 "; // 183
  private static final CurrencyFormat FMT_CURRENCY = CurrencyFormat.defaultInstance();

  private final LayoutInflater inflater;
  private final ObjectMapper jsonMapper;
  private final PassengerTypes passengerTypes;
  private final AirlineIconCache airlineIcons;
  private final SolutionSummarizer summarizer;
  /**
   * Cached column indices. Each one is -1 when the current cursor has no column of that name.
   */
  private int columnAvailable;
  private int columnInputJson;
  private int columnCurrentPrice;
  private int columnPreviousPrice;
  private int columnResultProto;
  private OnItemSelectorClickListener listener;

  public SavedItinerariesAdapter(
      Context context,
      ObjectMapper jsonMapper,
      Cursor c,
      AirlineIconCache airlineIcons,
      SolutionSummarizer alternativesSummarizer) {
    super(context, c, 0);

    this.airlineIcons = airlineIcons;
    this.summarizer = alternativesSummarizer;
    this.jsonMapper = jsonMapper;
    this.passengerTypes = new StandardPassengerTypes(context.getResources());
    this.inflater = LayoutInflater.from(context);
    // With a null cursor the lookup is skipped, so the indices stay 0 until a cursor is swapped or
    // changed in.
    if (c != null) {
      updateColumnIndices(c);
    }
  }

  @Override
  public Cursor swapCursor(Cursor newCursor) {
    // Indices are refreshed before the base class swaps, so any bind that follows the swap reads
    // the new cursor's columns.
    updateColumnIndices(newCursor);
    return super.swapCursor(newCursor);
  }

  @Override
  public void changeCursor(Cursor cursor) {
    updateColumnIndices(cursor);
    super.changeCursor(cursor);
  }

  /**
   * Update the cached column indices
   *
   * @param cursor the new Cursor used to update the indices
   */
  private void updateColumnIndices(Cursor cursor) {
    columnAvailable = cursor.getColumnIndex("available");
    columnInputJson = cursor.getColumnIndex("input_json");
    columnCurrentPrice = cursor.getColumnIndex("price");
    columnPreviousPrice = cursor.getColumnIndex("previous_price");
    columnResultProto = cursor.getColumnIndex("result_proto");
  }

  /**
   * Set the listener that is notified when an item's selector is clicked.
   *
   * @param listener the OnItemSelectorClickListener
   */
  public void setOnItemCheckedStateChangeListener(OnItemSelectorClickListener listener) {
    this.listener = listener;
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View v = inflater.inflate(R.layout.saved_itinerary, parent, false);
    ViewHolder holder = new ViewHolder();
    holder.airports = (TextView) v.findViewById(R.id.airports);
    holder.carrier = (ImageView) v.findViewById(R.id.carrier_logo);
    holder.dateAndPax = (TextView) v.findViewById(R.id.date_and_pax);
    holder.locations = (TextView) v.findViewById(R.id.locations);
    holder.previousPrice = (TextView) v.findViewById(R.id.previous_price);
    // Adds the strike-through flag once per inflated row, so the previous price always renders
    // crossed out, even after the row is recycled.
    holder.previousPrice.setPaintFlags(
        holder.previousPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    holder.price = (TextView) v.findViewById(R.id.price);
    holder.selected = (CheckBox) v.findViewById(R.id.selected);
    v.setTag(holder);
    return v;
  }

  /**
   * One listener is shared by every row's checkbox. It reads the holder from the checkbox's
   * parent's tag, so the checkbox must sit directly inside the row view that newView tagged. A
   * listener must also be set before any click arrives.
   */
  View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      ViewGroup parent = (ViewGroup) v.getParent();
      ViewHolder holder = (ViewHolder) parent.getTag();
      listener.onItemSelectorClick(
          holder.position,
          SavedItinerariesAdapter.this.getItemId(holder.position));
    }
  };

  /**
   * A single builder is reused for every row. bindView clears it before each merge so that no
   * fields from the previous row's result remain.
   */
  ResultPb.Result.Builder resultBuilder = ResultPb.Result.newBuilder();

  @Override
  public void bindView(View v, Context context, Cursor cursor) {
    ViewHolder holder = (ViewHolder) v.getTag();
    Result result;

    try {
      resultBuilder.clear();
      resultBuilder.mergeFrom(cursor.getBlob(columnResultProto));
      result = new Result(resultBuilder);
    } catch (InvalidProtocolBufferException e) {
      Log.w(TAG, "Failed to decode result_proto from saved itinerary", e);
      // If the blob can't be decoded, the method returns without changing any of the row's views.
      return;
    }

    Parameters parameters;
    String inputJson = cursor.getString(columnInputJson);
    try {
      parameters = jsonMapper.readValue(inputJson, Parameters.class);
    } catch (IOException e) {
      Log.w(TAG, "Failed to decode input_json from saved itinerary", e);
      return;
    }

    ResultPb.Solution solution = result.getFirstSolution();
    List<String> carrierCodes = getCarrierCodes(result, solution);
    // Icons are loaded for the distinct carriers of the first solution and cross-faded into the
    // logo view.
    airlineIcons.loadIcons(AirlineIconCache.Size.LARGE, carrierCodes, CrossFadeOnLoad.into(holder.carrier));

    Money currentPriceTotal = Money.fromString(cursor.getString(columnCurrentPrice));
    Money previousPriceTotal = Money.fromString(cursor.getString(columnPreviousPrice));

    Passengers passengers = parameters.getPassengers();
    // The stored prices are totals. Dividing by the seat count gives the figure shown; for
    // example, a total of 600 over 3 seats displays 200.
    Money currentPrice = currentPriceTotal.dividedBy(passengers.getNumSeats());
    Money previousPrice = previousPriceTotal.dividedBy(passengers.getNumSeats());

    final DateTime departureTime = ResultProtoUtils.protoToDateTime(
        ResultProtoUtils.getFirstLeg(result, solution).getDeparture());

    String pax = passengerTypes.toString(passengers).toLowerCase(Locale.US);
    StringBuilder paxBuilder = new StringBuilder();
    // Builds text such as "Mar 4, 9:30" followed by the am/pm marker from DateUtils, then the
    // separator and the lowercased passenger summary.
    paxBuilder.append(departureTime.toString("MMM d, h:mm")).append(DateUtils.amPm(departureTime));
    paxBuilder.append(MIDPOINT).append(pax);
    holder.dateAndPax.setText(paxBuilder);

    // Trips with one or two slices get short city names. Any other slice count falls back to the
    // city code list.
    if (parameters.numSlices() == 1 || parameters.numSlices() == 2) {
      holder.locations.setText(summarizer.shortCityNameList(result, solution));
    } else {
      holder.locations.setText(summarizer.cityCodeList(result, solution));
    }

    holder.airports.setText(summarizer.airportsList(parameters, result, solution));
    holder.price.setText(FMT_CURRENCY.format(currentPrice));

    // A non-zero value in the available column keeps the normal price styling; zero switches the
    // row to the unavailable styling.
    boolean available = cursor.getInt(columnAvailable) != 0;
    // Each branch resets every style property the other branch sets, because views are recycled
    // between rows.
    if (!available) {
      holder.price.setText("No longer available");
      holder.price.setTextSize(14f);
      holder.price.setTextAppearance(context, android.R.style.TextAppearance_Small);
      holder.price.setTextColor(Color.parseColor("#ffcc0000"));
      holder.price.setCompoundDrawables(null, null, null, null);

      // Shows the current per-seat price in the struck-through field.
      holder.previousPrice.setVisibility(View.VISIBLE);
      holder.previousPrice.setText(FMT_CURRENCY.format(currentPrice));
    } else {
      holder.price.setTextSize(18f);
      holder.price.setTextAppearance(context, android.R.style.TextAppearance_Medium);
      holder.price.setTextColor(Color.BLACK);
      holder.price.setText(FMT_CURRENCY.format(currentPrice));

      // When the prices differ, an up arrow marks a rise and a down arrow a drop, and the old
      // price is shown crossed out. For example, 210 now against 200 before shows the up arrow
      // with 200 struck through.
      if (!previousPrice.equals(currentPrice)) {
        int resId = currentPrice.isGreaterThan(previousPrice) ?
            R.drawable.price_up : R.drawable.price_down;
        holder.price.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        holder.price.setCompoundDrawablePadding(5);
        holder.previousPrice.setVisibility(View.VISIBLE);
        holder.previousPrice.setText(FMT_CURRENCY.format(previousPrice));
      } else {
        holder.price.setCompoundDrawables(null, null, null, null);
        // INVISIBLE rather than GONE keeps the space the field takes, whether or not a previous
        // price is shown.
        holder.previousPrice.setVisibility(View.INVISIBLE);
      }
    }

    // Recorded last so the checkbox listener reports this row's position and looks up its id.
    holder.position = cursor.getPosition();
    holder.selected.setOnClickListener(clickListener);
  }

  /**
   * Collects carriers from every segment of every slice in the solution. The linked set drops
   * duplicates and keeps first-seen order, so segments A, A, B yield [A, B].
   */
  private List<String> getCarrierCodes(Result result, ResultPb.Solution solution) {
    Set<String> carrierCodes = Sets.newLinkedHashSet();
    for (ResultPb.Slice slice : ResultProtoUtils.slices(result, solution)) {
      for (ResultPb.Segment segment : ResultProtoUtils.segments(result, slice)) {
        carrierCodes.add(segment.getCarrier());
      }
    }

    return ImmutableList.copyOf(carrierCodes);
  }

  /**
   * Get the column index in this cursor of the column with the given name
   * or -1 if no such column exists.
   *
   * @param columnName the name of the column to find in the schema
   * @return the index or -1 if there is no cursor or column doesn't exist
   */
  public int getColumnIndex(String columnName) {
    Cursor c = getCursor();
    return c != null ? c.getColumnIndex(columnName) : -1;
  }

  /**
   * Holds a row's child views so that bindView avoids repeated findViewById calls; position is
   * rewritten on every bind.
   */
  static final class ViewHolder {
    ImageView carrier;
    TextView previousPrice;
    TextView price;
    TextView lastUpdated;
    CheckBox selected;
    TextView dateAndPax;
    TextView locations;
    TextView airports;
    int position;
  }


}
