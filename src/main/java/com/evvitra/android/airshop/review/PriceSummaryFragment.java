/*
 * Shows the price of a selected itinerary as a per-passenger amount and, for groups, the total for
 * all passengers. It also shows notices when the itinerary is gone or its price has changed. Data
 * arrives through bus subscriber methods on two paths. The first is a schedule search plus a
 * solution, which may arrive in either order and are rendered once both are held. The second is a
 * saved itinerary event carrying a repriced result, its availability and the previous total.
 * onCreateView must run before either path, because populateResult writes to the views it looks
 * up.
 */
package com.evvitra.android.airshop.review;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.Solution;
import com.google.android.apps.onthefly.common.CurrencyFormat;
import com.google.android.apps.onthefly.common.Money;
import com.google.inject.Inject;
import com.evvitra.android.airshop.PassengerTypes;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.activity.BaseFragment;
import com.evvitra.android.airshop.service.SearchTypes;
import com.squareup.otto.Subscribe;

public class PriceSummaryFragment extends BaseFragment {
  /**
   * Key for a {@link Money} extra holding a previous price.
   */
  public static final String EXTRA_PREVIOUS_PRICE = "previousPrice";

  /**
   * Whole-unit format, used only in the notice that an old price is no longer available; every
   * other amount uses the full format.
   */
  private static final CurrencyFormat shortCurrencyFormat
      = CurrencyFormat.newBuilder().noDecimals().build();
  private static final CurrencyFormat fullCurrencyFormat
      = CurrencyFormat.defaultInstance();

  private TextView perPassenger;
  private TextView perPassengerLabel;
  private TextView allPassengers;
  private View allPassengersLabel;
  private TextView currencyAndPax;
  private TextView noLongerAvailable;
  private TextView higherPrice;
  private View previousHigher;
  /**
   * Original text colors are captured at view creation so that each render can restore them after
   * an earlier render greyed the prices out.
   */
  private ColorStateList allPassengersColors;
  private ColorStateList perPassengerColors;

  private SearchTypes.ScheduleSearch scheduleSearch;
  private Solution solutionForDetails;

  private PassengerTypes passengerTypes;

  @Inject
  public void setPassengerTypes(PassengerTypes passengerTypes) {
    this.passengerTypes = passengerTypes;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The retained instance keeps the stored search and solution fields when the hosting activity
    // is recreated.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_price_summary, container, false);

    perPassenger = (TextView) view.findViewById(R.id.per_passenger_price);
    perPassengerLabel = (TextView) view.findViewById(R.id.per_passenger);
    allPassengers = (TextView) view.findViewById(R.id.all_passengers_price);
    allPassengersLabel = view.findViewById(R.id.for_all_passengers);
    currencyAndPax = (TextView) view.findViewById(R.id.currency_plural_and_pax);
    noLongerAvailable = (TextView) view.findViewById(R.id.no_longer_available);
    higherPrice = (TextView) view.findViewById(R.id.strikethrough_higher_price);
    previousHigher = view.findViewById(R.id.previous_higher_price_layout);
    allPassengersColors = allPassengers.getTextColors();
    perPassengerColors = perPassenger.getTextColors();

    // The previous-price row starts hidden; it is shown only when a lower current price is found.
    previousHigher.setVisibility(View.GONE);

    return view;
  }

  @Subscribe
  public void onScheduleSearch(SearchTypes.ScheduleSearch scheduleSearch) {
    this.scheduleSearch = scheduleSearch;
    updateState();
  }

  @Subscribe
  public void onSolutionForDetails(Solution solutionForDetails) {
    this.solutionForDetails = solutionForDetails;
    updateState();
  }

  /**
   * Renders only once both the search and the solution are known. The current total is passed as
   * the previous price as well, so this path never shows a price-change notice and always treats
   * the itinerary as available.
   */
  private void updateState() {
    if (scheduleSearch != null && solutionForDetails != null) {
      Money currentPrice = ResultProtoUtils.protoToMoney(solutionForDetails.getDisplayTotal());
      populateResult(scheduleSearch.getParameters(), solutionForDetails, true, currentPrice);
    }
  }

  @Subscribe
  public void onSavedItineraryLoaded(SavedItineraryLoadedEvent event) {
    // The first solution of the reprice result is the one displayed.
    Result repriceResult = event.repriceResult;
    populateResult(event.parameters, repriceResult.getFirstSolution(), event.available,
        event.previousPrice);
  }

  private void populateResult(
      Parameters parameters, Solution solution, boolean available, Money previousPrice) {
    Money currentPrice = ResultProtoUtils.protoToMoney(solution.getDisplayTotal());

    // With a single passenger the total equals the per-passenger price, so only the per-passenger
    // figure is shown, followed by the passenger type text.
    if (parameters.getPassengers().getTotal() == 1) {
      allPassengers.setVisibility(View.GONE);
      allPassengersLabel.setVisibility(View.GONE);
      perPassengerLabel.setVisibility(View.GONE);
      currencyAndPax.setText("for " + passengerTypes.toString(parameters.getPassengers()));
      currencyAndPax.setVisibility(View.VISIBLE);
    } else {
      allPassengers.setText(fullCurrencyFormat.format(currentPrice));
      allPassengers.setVisibility(View.VISIBLE);
      allPassengersLabel.setVisibility(View.VISIBLE);
      perPassengerLabel.setVisibility(View.VISIBLE);
    }

    int numSeats = parameters.getPassengers().getNumSeats();
    // The per-seat price is the total divided by the number of seats, not by the passenger total:
    // a 900.00 total over 3 seats shows 300.00.
    perPassenger.setText(fullCurrencyFormat.format(currentPrice.dividedBy(numSeats)));
    perPassenger.setVisibility(View.VISIBLE);

    // Strikethrough, grey color and notices are reset on every render because the same views are
    // reused across events; without this reset, an itinerary that becomes available again would
    // stay struck out.
    noLongerAvailable.setVisibility(View.GONE);
    previousHigher.setVisibility(View.GONE);
    allPassengers.setPaintFlags(allPassengers.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    allPassengers.setTextColor(allPassengersColors);
    perPassenger.setPaintFlags(perPassenger.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    perPassenger.setTextColor(perPassengerColors);

    // Unavailable itineraries keep their prices visible, but struck through and in the secondary
    // text color.
    if (!available) {
      noLongerAvailable.setText("(Itinerary is no longer available)");
      noLongerAvailable.setVisibility(View.VISIBLE);
      allPassengers.setPaintFlags(allPassengers.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      allPassengers.setTextColor(getResources().getColor(R.color.secondary_text));
      perPassenger.setPaintFlags(perPassenger.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      perPassenger.setTextColor(getResources().getColor(R.color.secondary_text));
    }

    // Prices are compared after rounding up, so changes that vanish in rounding are ignored. A
    // higher current total shows the old per-seat price in whole units as no longer available,
    // replacing the unavailability text if both apply. A lower one shows the old per-seat price
    // struck through with an asterisk, e.g. a previous 1200.00 over 3 seats shows 400.00*.
    if (previousPrice != null
        && !currentPrice.roundedUp().equals(previousPrice.roundedUp())) {
      Money oldPerSeatPrice = previousPrice.dividedBy(numSeats).roundedUp();
      if (currentPrice.roundedUp().isGreaterThan(previousPrice.roundedUp())) {
        noLongerAvailable.setText("(" + shortCurrencyFormat.format(oldPerSeatPrice)
            + " no longer available)");
        noLongerAvailable.setVisibility(View.VISIBLE);
      } else {
        previousHigher.setVisibility(View.VISIBLE);
        higherPrice.setText(fullCurrencyFormat.format(oldPerSeatPrice) + "*");
        int paintFlags = higherPrice.getPaintFlags();
        higherPrice.setPaintFlags(paintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
      }
    }
  }
}
