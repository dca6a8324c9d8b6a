/*
 * Builds one row of the multi-city form: it inflates its layout into itself and sends taps on
 * delete, origin, destination, dates and times to one SelectionListener, with itself as the
 * source. The owner sets sliceIndex, which drives the "Flight N" label, the slice that
 * updateFromParameters reads, the flight number in validation messages and the order used by
 * compareTo. validate and flagDateError put errors on the text views, and clearErrors removes
 * them.
 */
package com.evvitra.android.airshop.input;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.SliceSpec;
import com.google.common.primitives.Ints;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.util.TextViews;

import java.util.List;

import javax.inject.Inject;

/**
 * UI element for one slice of a multi-city search.
 */
public class MultiCitySliceView extends LinearLayout implements Comparable<MultiCitySliceView> {

  private LayoutInflater inflater;
  private int sliceIndex;
  private SelectionListener listener;
  /**
   * Injected after construction; it must be set before updateFromParameters, which calls it for
   * every text field.
   */
  private ParameterSummarizer summarizer;

  private TextView sliceIndexText;
  private ImageButton deleteButton;
  private View origin;
  private TextView originCity;
  private TextView originAirport;
  private View destination;
  private TextView destinationCity;
  private TextView destinationAirport;
  private View dates;
  private TextView departDate;
  private View times;
  private TextView timeRange;

  public MultiCitySliceView(Context context) {
    super(context);
    inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.search_multicity_slice, this);
    sliceIndexText = (TextView) findViewById(R.id.slice_index);
    deleteButton = (ImageButton) findViewById(R.id.slice_delete);
    deleteButton.setOnClickListener(clickListener);
    origin = findViewById(R.id.origin);
    origin.setOnClickListener(clickListener);
    originCity = (TextView) findViewById(R.id.origin_line_1);
    originAirport = (TextView) findViewById(R.id.origin_line_2);
    destination = findViewById(R.id.destination);
    destination.setOnClickListener(clickListener);
    destinationCity = (TextView) findViewById(R.id.destination_line_1);
    destinationAirport = (TextView) findViewById(R.id.destination_line_2);
    dates = findViewById(R.id.dates);
    dates.setOnClickListener(clickListener);
    departDate = (TextView) findViewById(R.id.depart_date);
    times = findViewById(R.id.times);
    times.setOnClickListener(clickListener);
    timeRange = (TextView) findViewById(R.id.times_text);

    // The times row starts hidden until the owner turns more options on.
    setMoreOptionsEnabled(false);
  }

  /**
   * With no listener set, taps are dropped; the fragment clears the listener on a row being
   * deleted.
   */
  private OnClickListener clickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if (listener != null) {
        listener.onSelection(MultiCitySliceView.this, v);
      }
    }
  };

  /**
   * Flight numbers are 1-based, so index 0 reports as flight 1. The checks read the airport and
   * date text shown on screen, so updateFromParameters must have run first. The same-airport check
   * is skipped while either airport text is empty.
   */
  public void validate(List<String> toastMessages) {
    int flightNumber = sliceIndex + 1;
    Context ctx = getContext();

    TextViews.check(originAirport, TextViews.NOT_EMPTY,
        ctx.getString(R.string.validation_origin_needed_for_flight_number, flightNumber),
        toastMessages);

    TextViews.check(destinationAirport, TextViews.NOT_EMPTY,
        ctx.getString(R.string.validation_destination_needed_for_flight_number, flightNumber),
        toastMessages);

    TextViews.check(departDate, TextViews.NOT_EMPTY,
        ctx.getString(R.string.validation_date_needed_for_flight_number, flightNumber),
        toastMessages);

    if (!originAirport.getText().equals("") && !destinationAirport.getText().equals("")
        && originAirport.getText().equals(destinationAirport.getText())) {
      toastMessages.add(ctx.getString(
          R.string.validation_origin_and_destination_same_for_flight_number, flightNumber));
      originAirport.setError(ctx.getString(R.string.validation_origin_and_destination_same));
      destinationAirport.setError(ctx.getString(R.string.validation_origin_and_destination_same));
    }
  }

  public void flagDateError() {
    departDate.setError(getContext().getString(R.string.validation_flight_order));
  }

  public void clearErrors() {
    originAirport.setError(null);
    destinationAirport.setError(null);
    departDate.setError(null);
  }

  public void setListener(SelectionListener listener) {
    this.listener = listener;
  }

  @Inject
  public void setParameterSummarizer(ParameterSummarizer summarizer) {
    this.summarizer = summarizer;
  }

  public void setSliceIndex(int sliceIndex) {
    this.sliceIndex = sliceIndex;
    sliceIndexText.setText("Flight " + (sliceIndex + 1));
  }

  public int getSliceIndex() {
    return sliceIndex;
  }

  public void setDeleteEnabled(boolean enabled) {
    deleteButton.setVisibility(enabled ? VISIBLE : GONE);
  }

  public void setMoreOptionsEnabled(boolean enabled) {
    if (enabled) {
      // The dates row takes the middle or bottom background, depending on whether the times row is
      // shown below it.
      dates.setBackgroundResource(R.drawable.list_middle);
      times.setVisibility(VISIBLE);
    } else {
      dates.setBackgroundResource(R.drawable.list_bottom);
      times.setVisibility(GONE);
    }
  }

  /**
   * The index must be valid in the slice list, or List.get throws. A missing date or time range
   * shows as empty text, which validate treats as not filled in.
   */
  public void updateFromParameters(Parameters parameters) {
    List<SliceSpec> slices = parameters.getSlices();
    SliceSpec spec = slices.get(sliceIndex);

    originCity.setText(summarizer.cityText(spec.getOrigins()));
    originAirport.setText(summarizer.airportsText(spec.getOrigins()));
    destinationCity.setText(summarizer.cityText(spec.getDestinations()));
    destinationAirport.setText(summarizer.airportsText(spec.getDestinations()));

    if (spec.getDate() != null) {
        departDate.setText(
              summarizer.datesText(spec.getDate(), spec.getDaysBefore(), spec.getDaysAfter()));
    } else departDate.setText("");
    if (spec.getTimeRange() == null) {
      timeRange.setText("");
    } else {
      timeRange.setText(spec.getTimeRange().toString());
    }
  }

  @Override
  public int compareTo(MultiCitySliceView o) {
    // Rows are ordered by slice index only, so two rows with the same index compare equal.
    return Ints.compare(sliceIndex, o.sliceIndex);
  }
}
