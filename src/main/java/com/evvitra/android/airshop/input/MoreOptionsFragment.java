/*
 * Binds an advanced-options screen to the search `Parameters` held by the hosting activity, which
 * `onAttach` casts to `SearchContext`. The screen covers time windows, a maximum-stops slider,
 * three boolean options, the display currency and the sales city. Slider and checkbox edits write
 * straight into those `Parameters` and call `invalidateResults`. Times, currency and sales city
 * are picked in separate activities started for a result, and `onActivityResult` writes the
 * returned values back. `onResume` runs `refreshViews` to push the current `Parameters` into the
 * widgets, so `onAttach` and `onViewCreated` must have run before any listener or refresh touches
 * `searchContext` or the view fields.
 */
package com.evvitra.android.airshop.input;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.SliceSpec;
import com.google.android.apps.onthefly.boombox.input.TimeRange;
import com.google.android.apps.onthefly.common.CurrencyCode;
import com.google.android.apps.onthefly.common.CurrencyData;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.inject.Inject;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.Places;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.activity.BaseFragment;
import com.evvitra.android.airshop.view.TruncatedTextBuilder;

import java.util.List;
import java.util.Set;

public class MoreOptionsFragment extends BaseFragment {

  private static final String TAG = Logging.createTag("MoreOptionsFragment");
  private static final boolean DEBUG = false;

  private static final int REQUEST_SELECT_TIME = 1;
  private static final int REQUEST_SELECT_CURRENCY = 2;
  private static final int REQUEST_SELECT_SALES_CITY = 3;
  /**
   * Stop count stored in `Parameters` when the slider sits on its last notch; any count above 2
   * highlights the no-limit label.
   */
  private static final int UNLIMITED_STOPS = 99;
  /**
   * Slider position meaning no limit; it equals `STOPS_SEEK_BAR_MAX`, so it is the last notch.
   */
  private static final int NO_LIMIT_PROGRESS = 3;
  /**
   * Upper bound used in `refreshViews` to clamp the stored stop count onto the slider, so a stored
   * 99 shows as position 3.
   */
  private static final int STOPS_SEEK_BAR_MAX = 3;


  private View times;
  private TextView timesLabel;
  private TextView timesText;

  private SeekBar stopsBar;
  private TextView stopsNonStopText;
  private TextView stopsOneStopText;
  private TextView stopsTwoStopsText;
  private TextView stopsNoLimitText;

  private CheckBox allowAirportChanges;
  private View airportChanges;

  private CheckBox allowMultiAirline;
  private View interline;

  private CheckBox checkSeatAvailability;
  private View seatAvailability;

  private View currency;
  private TextView currencyText;

  private View salesCity;
  private TextView salesCityText;

  private ParameterSummarizer summarizer;
  private SearchContext searchContext;
  private Places places;

  /**
   * Dispatches on view id: the selection rows launch activities for a result, option rows forward
   * to their checkbox, and stop labels move the slider.
   */
  private final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {

      Parameters params = searchContext.getParameters();

      int id = v.getId();
      if (id == R.id.times) {
        Intent intent = new Intent(getActivity(), TimeSelection.class);
        // The activity gets a snapshot of the current slice times; edits return through
        // `onActivityResult` under `REQUEST_SELECT_TIME`.
        TimesParcel settings = createTimeParameters(searchContext);
        intent.putExtra("timeSettings", settings);
        startActivityForResult(intent, REQUEST_SELECT_TIME);
      } else if (id == R.id.airport_changes) {
        // `performClick` toggles the checkbox, so the change reaches `Parameters` through
        // `checkListener` rather than being written here.
        allowAirportChanges.performClick();
      } else if (id == R.id.seat_availability) {
        checkSeatAvailability.performClick();
      } else if (id == R.id.interline) {
        allowMultiAirline.performClick();
      } else if (id == R.id.currency) {
        Intent intent = new Intent(getActivity(), CurrencySelection.class);
        CurrencyCode displayCurrency = params.getDisplayCurrency();
        intent.putExtra("currencyCode", displayCurrency);
        startActivityForResult(intent, REQUEST_SELECT_CURRENCY);
      } else if (id == R.id.sales_city) {
        Intent intent = new Intent(getActivity(), SalesCitySelection.class);
        Parameters parameters = searchContext.getParameters();
        // A linked set keeps first-seen order and drops repeats, so an airport that is both an
        // origin and a destination is listed once.
        Set<String> selectedAirports = Sets.newLinkedHashSet();
        for (SliceSpec slice : parameters.getSlices()) {
          selectedAirports.addAll(slice.getOrigins());
          selectedAirports.addAll(slice.getDestinations());
        }
        intent.putStringArrayListExtra("airports", Lists.newArrayList(selectedAirports));
        startActivityForResult(intent, REQUEST_SELECT_SALES_CITY);
      } else if (id == R.id.nonstop_text) {
        // `setProgress` notifies the listener only when the value actually changes, so the
        // explicit call ensures `Parameters` is updated even if the slider already sits here. When
        // the value does change, the listener runs twice with the same outcome.
        stopsBar.setProgress(0);
        maxStopsChangeListener.onProgressChanged(stopsBar, 0, true);
      } else if (id == R.id.one_stop_text) {
        stopsBar.setProgress(1);
        maxStopsChangeListener.onProgressChanged(stopsBar, 1, true);
      } else if (id == R.id.two_stops_text) {
        stopsBar.setProgress(2);
        maxStopsChangeListener.onProgressChanged(stopsBar, 2, true);
      } else if (id == R.id.no_limit_text) {
        stopsBar.setProgress(3);
        maxStopsChangeListener.onProgressChanged(stopsBar, 3, true);
      }
    }
  };

  /**
   * Every checked change invalidates results, including changes caused by `setChecked` in
   * `refreshViews` when the stored value differs from the widget.
   */
  private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

      searchContext.invalidateResults();
      Parameters params = searchContext.getParameters();

      int id = buttonView.getId();
      if (id == R.id.allow_airport_change) {
        params.setChangeOfAirport(isChecked);
      } else if (id == R.id.check_availability) {
        params.setCheckAvailability(isChecked);
      } else if (id == R.id.allow_multi_airline) {
        params.setAllowMultiCarrier(isChecked);
      }
    }
  };

  /**
   * Maps the slider position to a stored stop count; positions 0 to 2 are stored as-is and
   * position 3 becomes `UNLIMITED_STOPS`.
   */
  private final SeekBar.OnSeekBarChangeListener maxStopsChangeListener =
      new SeekBar.OnSeekBarChangeListener() {

        @Override public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          searchContext.invalidateResults();

          if (progress == NO_LIMIT_PROGRESS) {
            progress = UNLIMITED_STOPS;
          }

          // Labels to the left of and at the chosen position light up. For example, progress 2
          // selects the one-stop and two-stop labels but not no-limit. The nonstop label is not
          // touched here.
          stopsOneStopText.setSelected(progress > 0);
          stopsTwoStopsText.setSelected(progress > 1);
          stopsNoLimitText.setSelected(progress > 2);

          Parameters params = searchContext.getParameters();
          params.setMaxStopCount(progress);
        }
      };

  @Inject public void setPlaces(Places places) {
    this.places = places;
  }

  @Inject public void setParameterSummarizer(ParameterSummarizer summarizer) {
    this.summarizer = summarizer;
  }

  @Override public final void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host activity must implement `SearchContext`, otherwise this cast throws
    // `ClassCastException` during attach.
    searchContext = (SearchContext) activity;
  }

  @Override public void onStart() {
    super.onStart();
    // `tracker` is inherited from `BaseFragment`; it records a screen view each time the fragment
    // starts.
    tracker.sendView("More Options");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated with a null parent, so the root's layout params are not resolved against
    // `container`, and the view is returned unattached.
    View rootView = inflater.inflate(R.layout.fragment_search_more_options, null);
    return rootView;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    times = view.findViewById(R.id.times);
    timesLabel = (TextView) view.findViewById(R.id.times_label);
    times.setOnClickListener(clickListener);
    timesText = (TextView) view.findViewById(R.id.times_text);

    stopsBar = (SeekBar) view.findViewById(R.id.stops_slider);
    stopsNonStopText = (TextView) view.findViewById(R.id.nonstop_text);
    stopsNonStopText.setOnClickListener(clickListener);
    stopsOneStopText = (TextView) view.findViewById(R.id.one_stop_text);
    stopsOneStopText.setOnClickListener(clickListener);
    stopsTwoStopsText = (TextView) view.findViewById(R.id.two_stops_text);
    stopsTwoStopsText.setOnClickListener(clickListener);
    stopsNoLimitText = (TextView) view.findViewById(R.id.no_limit_text);
    stopsNoLimitText.setOnClickListener(clickListener);

    // The nonstop label is selected once here and never cleared, so it always reads as part of the
    // highlighted run.
    stopsNonStopText.setSelected(true);

    // Setting these before the listener makes sure we don't invoke the
    // listener
    stopsBar.setProgress(3);
    // A SeekBar's default max is 100, so the earlier `setProgress(3)` is not clamped; lowering the
    // max to 3 afterwards keeps that position as the last notch.
    stopsBar.setMax(3);
    stopsBar.setKeyProgressIncrement(1);
    stopsBar.setOnSeekBarChangeListener(maxStopsChangeListener);

    interline = view.findViewById(R.id.interline);
    interline.setOnClickListener(clickListener);
    allowMultiAirline = (CheckBox) view.findViewById(R.id.allow_multi_airline);
    allowMultiAirline.setOnCheckedChangeListener(checkListener);

    airportChanges = view.findViewById(R.id.airport_changes);
    airportChanges.setOnClickListener(clickListener);
    allowAirportChanges = (CheckBox) view.findViewById(R.id.allow_airport_change);
    allowAirportChanges.setOnCheckedChangeListener(checkListener);

    seatAvailability = view.findViewById(R.id.seat_availability);
    seatAvailability.setOnClickListener(clickListener);
    checkSeatAvailability = (CheckBox) view.findViewById(R.id.check_availability);
    checkSeatAvailability.setOnCheckedChangeListener(checkListener);

    currency = view.findViewById(R.id.currency);
    currency.setOnClickListener(clickListener);
    currencyText = (TextView) view.findViewById(R.id.currency_text);

    salesCity = view.findViewById(R.id.sales_city);
    salesCity.setOnClickListener(clickListener);
    salesCityText = (TextView) view.findViewById(R.id.sales_city_text);
  }

  /**
   * Copies the outbound slice's label, date text and time range into a `TimesParcel`, and does the
   * same for the return slice in round-trip modes. `isDepartureTime` is stored as the negation of
   * `isArrivalTime`. The code assumes the slice list has index 0, and index 1 for round trips.
   */
  public TimesParcel createTimeParameters(SearchContext context) {

    Parameters parameters = context.getParameters();
    SearchMode searchMode = context.getSearchMode();
    TimesParcel params = new TimesParcel();

    // We know there is always an outbound slice at the start.
    SliceSpec outSlice = parameters.getSlices().get(0);

    params.outboundLabel = summarizer.shortSliceLabel(outSlice, 0, false);
    params.outboundDates = summarizer.datesText(
        outSlice.getDate(),
        outSlice.getDaysBefore(),
        outSlice.getDaysAfter());
    TimeRange outTimeRange = outSlice.getTimeRange();
    params.outboundIsDepartureTime = !outTimeRange.isArrivalTime();
    params.outboundSliceEarliest = outTimeRange.getStart();
    params.outboundSliceLatest = outTimeRange.getEnd();

    if (searchMode == SearchMode.ROUND_TRIP || searchMode == SearchMode.ROUND_TRIP_CALENDAR) {
      // If it's round trip, we know there will be another slice at
      // index 1.
      params.roundTrip = true;
      SliceSpec retSlice = parameters.getSlices().get(1);
      params.returnLabel = summarizer.shortSliceLabel(retSlice, 1, false);
      params.returnDates = summarizer.datesText(
          retSlice.getDate(),
          retSlice.getDaysBefore(),
          retSlice.getDaysAfter());
      TimeRange retTimeRange = retSlice.getTimeRange();
      params.returnIsDepartureTime = !retTimeRange.isArrivalTime();
      params.returnSliceEarliest = retTimeRange.getStart();
      params.returnSliceLatest = retTimeRange.getEnd();
    }

    return params;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any result other than canceled counts as a selection; results are invalidated before the
    // chosen value is applied. `data` is dereferenced without a null check.
    if (resultCode != Activity.RESULT_CANCELED) {

      searchContext.invalidateResults();

      switch (requestCode) {

        case REQUEST_SELECT_SALES_CITY: {
          String airportTla = data.getStringExtra("salesCityCode");
          searchContext.getParameters().setSalesCity(airportTla);
          TruncatedTextBuilder builder = new TruncatedTextBuilder();
          // The label is the short city name passed through `appendTruncateAtEnd`, followed by a
          // space and the code added with plain `append`. `refreshViews` later replaces this with
          // `cityTLA2prettyName` and no code suffix.
          builder.appendTruncateAtEnd(places.cityTLA2shortPrettyName(airportTla));
          builder.append(" " + airportTla);
          Spanned text = builder.build();
          salesCityText.setText(text);
          break;
        }

        case REQUEST_SELECT_CURRENCY: {
          CurrencyCode code = (CurrencyCode) data.getSerializableExtra("currencyCode");
          // A null code means no display currency is set, so the stored value is cleared and the
          // label is emptied.
          if (code != null) {
            searchContext.getParameters().setDisplayCurrency(code);
            CurrencyData currencyData = CurrencyData.getInstance(code);
            currencyText.setText(
                String.format("%s (%s)", currencyData.getName(), currencyData.getSymbol()));
          } else {
            searchContext.getParameters().setDisplayCurrency(null);
            currencyText.setText("");
          }
          break;
        }

        case REQUEST_SELECT_TIME: {
          TimesParcel time = data.getParcelableExtra("timeSettings");
          updateFromTimeParameters(time, searchContext);
          break;
        }
      }
    }
  }

  /**
   * Inverse of `createTimeParameters`: it rebuilds each `TimeRange` with the arrival flag set to
   * `!isDepartureTime`, so a round trip through both methods preserves the flag. Only slices 0 and
   * 1 are touched.
   */
  private void updateFromTimeParameters(TimesParcel params, SearchContext context) {

    Parameters parameters = context.getParameters();
    SearchMode searchMode = context.getSearchMode();

    SliceSpec outSlice = parameters.getSlices().get(0);
    outSlice.setTimeRange(new TimeRange(
        params.outboundSliceEarliest,
        params.outboundSliceLatest,
        !params.outboundIsDepartureTime));

    if (searchMode == SearchMode.ROUND_TRIP || searchMode == SearchMode.ROUND_TRIP_CALENDAR) {
      SliceSpec returnSlice = parameters.getSlices().get(1);
      returnSlice.setTimeRange(new TimeRange(
          params.returnSliceEarliest,
          params.returnSliceLatest,
          !params.returnIsDepartureTime));
    }
  }

  @Override public void onResume() {
    super.onResume();
    // `onActivityResult` runs before `onResume`, so values just returned by a selection activity
    // are already in `Parameters` when this refresh reads them.
    refreshViews(searchContext);
  }

  public void refreshViews(SearchContext context) {
    // Times are refreshed from the `searchContext` field, while the rest of this method reads the
    // `context` argument.
    refreshTimes(searchContext);

    Parameters params = context.getParameters();

    // The listener is already attached, so a change here runs it. A stored 99 becomes position 3,
    // which maps back to 99, so it is unchanged. A stored 5 would also show as 3 but be rewritten
    // to 99 and invalidate results.
    stopsBar.setProgress(Ints.min(STOPS_SEEK_BAR_MAX, params.getMaxStopCount()));

    int maxStopCount = params.getMaxStopCount();
    // Same highlighting rule as the slider listener, applied to the stored count, so 99 selects
    // all three labels.
    stopsOneStopText.setSelected(maxStopCount > 0);
    stopsTwoStopsText.setSelected(maxStopCount > 1);
    stopsNoLimitText.setSelected(maxStopCount > 2);

    allowMultiAirline.setChecked(params.isAllowMultiCarrier());

    allowAirportChanges.setChecked(params.isAllowChangeOfAirport());

    checkSeatAvailability.setChecked(params.isCheckAvailability());

    CurrencyData currencyData = null;
    CurrencyCode displayCurrency = params.getDisplayCurrency();
    // `CurrencyData.getInstance` returning null is treated as an unknown code; the stored currency
    // is cleared and the label left empty.
    if (displayCurrency != null) {
      currencyData = CurrencyData.getInstance(params.getDisplayCurrency());
      if (currencyData == null) {
        // invalid currency, so reset it to null
        params.setDisplayCurrency(null);
      }
    }
    if (currencyData != null) {
      currencyText.setText(
          String.format("%s (%s)", currencyData.getName(), currencyData.getSymbol()));
    } else {
      currencyText.setText("");
    }

    if (params.getSalesCity() != null) {
      salesCityText.setText(places.cityTLA2prettyName(params.getSalesCity()));
    } else {
      salesCityText.setText("");
    }
  }

  /**
   * Shows the outbound range alone for one-way modes, two lines with muted prefixes for round-trip
   * modes, and hides the row for any other mode. Round-trip modes read slice index 1.
   */
  public void refreshTimes(SearchContext context) {

    Parameters params = context.getParameters();
    SearchMode searchMode = context.getSearchMode();
    List<SliceSpec> slices = params.getSlices();

    switch (searchMode) {
      case ONE_WAY:
      case ONE_WAY_CALENDAR: {
        SliceSpec outboundSlice = slices.get(0);
        TimeRange outboundTimeRange = outboundSlice.getTimeRange();
        timesText.setText(outboundTimeRange.toString());
        times.setVisibility(View.VISIBLE);
        timesLabel.setText("Time");
        break;
      }

      case ROUND_TRIP:
      case ROUND_TRIP_CALENDAR: {
        SliceSpec outboundSlice = slices.get(0);
        TimeRange outboundTimeRange = outboundSlice.getTimeRange();
        SliceSpec returnSlice = slices.get(1);
        TimeRange returnTimeRange = returnSlice.getTimeRange();
        int secondaryTextColor = getResources().getColor(R.color.secondary_text);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        appendWithColor(builder, secondaryTextColor, "Outbound: ");
        builder.append(outboundTimeRange.toString()).append("\n");
        appendWithColor(builder, secondaryTextColor, "Return: ");
        builder.append(returnTimeRange.toString());
        timesText.setText(builder);
        times.setVisibility(View.VISIBLE);
        timesLabel.setText("Times");
        break;
      }

      default: {
        // hide time selection for other search modes
        times.setVisibility(View.GONE);
        break;
      }
    }
  }

  /**
   * Applies a foreground color to only the newly appended text. For example, with an empty
   * builder, "Outbound: " gets a span from 0 to 10, and later text appended after it stays
   * uncolored.
   */
  private static void appendWithColor(
      SpannableStringBuilder builder,
      int color,
      String text) {
    int start = builder.length();
    builder.append(text);
    builder.setSpan(
        new ForegroundColorSpan(color),
        start,
        start + text.length(),
        0);
  }

}
