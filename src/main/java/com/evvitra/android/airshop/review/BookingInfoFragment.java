/*
 * Renders the booking screen once per created view: carrier call buttons, the price, the
 * itinerary, the travelers and a fare breakdown. The data comes from bus events along one of two
 * paths. Either the four search events (schedule search, solution list, solution details and the
 * chosen solution) have all arrived, or a saved itinerary event supplies a repriced result on its
 * own. Whichever path completes first calls populateContent and sets viewIsRendered, so later
 * events add no duplicate views. Call buttons are ordered by each carrier's summed leg duration.
 * Phone numbers are looked up using the airport nearest the last known location, found when the
 * activity is created.
 */
package com.evvitra.android.airshop.review;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.data.Carrier;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.Passengers;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.CurrencyFormat;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.primitives.Ints;
import com.evvitra.android.airshop.AirlinePhoneDb;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.PassengerTypes;
import com.evvitra.android.airshop.Places;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.activity.BaseFragment;
import com.evvitra.android.airshop.content.AirlineIconCache;
import com.evvitra.android.airshop.content.ContentHandler;
import com.evvitra.android.airshop.service.LocationInfo;
import com.evvitra.android.airshop.service.SearchTypes;
import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Displays booking info to the user.
 */
public class BookingInfoFragment extends BaseFragment {
  private static final boolean DEBUG = false;
  private static final String TAG = Logging.createTag("BookingInfoFragment");

  /** For formatting prices. */
  private CurrencyFormat format = CurrencyFormat.newBuilder().useCodeIfNoSymbol().build();

  // Start incoming bus data
  private SearchTypes.ScheduleSearch scheduleSearch;
  /**
   * Each of these stays null until its event arrives, and updateState needs all four.
   */
  private SearchTypes.SolutionListResult solutionListResult;
  private SearchTypes.SolutionDetailsResult solutionDetailsResult;
  private ResultPb.Solution solutionForDetails;
  // End incoming bus data
    
  // Views
  private ViewGroup priceGroup;
  private ViewGroup itineraryGroup;
  private ViewGroup faresGroup;
  private ViewGroup passengersGroup;
  /**
   * Receives one call button per carrier that has a non-empty phone number.
   */
  private ViewGroup callAirline;

  /**
   * Has the content of the fragment been populated yet?
   */
  private boolean viewIsRendered;

  /**
   * Airport closest to the user's last known location, used to look up carrier phone numbers;
   * null if no location is known.
   */
  private String nearbyAirport;

  // Dependencies
  private PassengerTypes passengerTypes;
  private Places places;
  private LocationInfo locationInfo;
  private FlightDetailsPresenter flightDetailsPresenter;
  /**
   * Unlike the other presenters, this one is built from the activity in onCreateView rather than
   * injected.
   */
  private FareDetailsPresenter fareDetailsPresenter;
  private AirlineIconCache airlineIcons;
  private AirlinePhoneDb phoneDb;

  @Inject
  public void setPassengerTypes(PassengerTypes passengerTypes) {
    this.passengerTypes = passengerTypes;
  }

  @Inject
  public void setPlaces(Places places) {
    this.places = places;
  }

  @Inject
  public void setLocationInfo(LocationInfo locationInfo) {
    this.locationInfo = locationInfo;
  }
  
  @Inject
  public void setFlightDetailsPresenter(FlightDetailsPresenter presenter) {
    this.flightDetailsPresenter = presenter;
  }

  @Inject
  public void setAirlineIconCache(AirlineIconCache airlineIcons) {
    this.airlineIcons = airlineIcons;
  }

  @Inject
  public void setAirlinePhoneDb(AirlinePhoneDb phoneDb) {
    this.phoneDb = phoneDb;
  }

  // LIFECYCLE ----------------------------------------------------------------------------------

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_booking_info, container, false);

    fareDetailsPresenter = new FareDetailsPresenter(getActivity());

    callAirline = (ViewGroup) view.findViewById(R.id.call_carrier_buttons);
    priceGroup = (ViewGroup) view.findViewById(R.id.price_container);
    itineraryGroup = (ViewGroup) view.findViewById(R.id.flight_details_container);
    passengersGroup = (ViewGroup) view.findViewById(R.id.passenger_details_container);
    faresGroup = (ViewGroup) view.findViewById(R.id.pricing_details_container);
    // Reset with each new view hierarchy, so a recreated view is filled again by the next
    // qualifying event.
    viewIsRendered = false;

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Without a last known location, nearbyAirport stays null and is passed as null to the phone
    // lookup.
    if (locationInfo.hasLastKnownLocation()) {
      nearbyAirport = places.getNearestAirport(locationInfo.getLastKnownLocation());
    }
  }

  // Incoming Fields -------------------------------------------------------------------------

  @Subscribe
  public void onScheduleSearch(SearchTypes.ScheduleSearch scheduleSearch) {
    this.scheduleSearch = scheduleSearch;
    updateState();
  }

  @Subscribe
  public void onSolutionListResult(SearchTypes.SolutionListResult solutionListResult) {
    this.solutionListResult = solutionListResult;
    updateState();
  }

  @Subscribe
  public void onSolutionDetailsResult(SearchTypes.SolutionDetailsResult solutionDetailsResult) {
    this.solutionDetailsResult = solutionDetailsResult;
    updateState();
  }

  @Subscribe
  public void onSolutionForDetails(ResultPb.Solution solutionForDetails) {
    this.solutionForDetails = solutionForDetails;
    updateState();
  }

  /**
   * Called from each of the four subscribers. Only the first moment all four are present triggers
   * rendering; later events update the stored fields but not the screen.
   */
  private void updateState() {
    // Must have received all data before view is rendered
    if (scheduleSearch != null
        && solutionListResult != null
        && solutionDetailsResult != null
        && solutionForDetails != null) {
      if (!viewIsRendered) {
        Result solutionResult = solutionListResult.getResult();
        ResultPb.Solution solution = solutionForDetails;
        ResultPb.SolutionDetails solutionDetails =
            solutionDetailsResult.getResult().getSolutionDetails();
        Parameters parameters = scheduleSearch.getParameters();
        populateContent(solutionResult, solution, solutionDetails, parameters);
        viewIsRendered = true;
      }
    }
  }

  /**
   * Review-mode path that does not wait for any of the four search events. It takes the first
   * solution of the repriced result, inlines it, and renders with the parameters carried by the
   * event.
   */
  @Subscribe
  public void onSavedItineraryLoaded(SavedItineraryLoadedEvent event) {
    if (!viewIsRendered) {
      Result solutionResult = event.repriceResult;
      ResultPb.Solution solution = solutionResult.getFirstSolution();
      solution = solutionResult.inlineSolution(solution);
      ResultPb.SolutionDetails solutionDetails = solutionResult.getSolutionDetails();
      Parameters parameters = event.parameters;
      populateContent(solutionResult, solution, solutionDetails, parameters);
      viewIsRendered = true;
    }
  }

  /**
   * Adds views to the containers found in onCreateView, so it relies on that having run. It also
   * relies on the caller's viewIsRendered guard to avoid adding the same content twice.
   */
  private void populateContent(Result solutionResult, ResultPb.Solution solution,
      ResultPb.SolutionDetails solutionDetails, Parameters parameters) {
    final Passengers passengers = parameters.getPassengers();
    final Money total = ResultProtoUtils.protoToMoney(solution.getDisplayTotal());
    // Divides the display total by getNumSeats and rounds up, e.g. 300.00 over 2 seats gives
    // 150.00. The price text below counts getTotal passengers instead, so the two counts can
    // differ.
    Money perSeat = total
        .dividedBy(parameters.getPassengers().getNumSeats())
        .roundedUp();

    LayoutInflater inflater = LayoutInflater.from(getActivity());

    // Carrier phone numbers for booking
    List<Carrier> carriers = carriersByFlightDuration(solutionResult, solution);
    // Carriers come out longest total leg duration first, so the carrier flying most of the trip
    // gets the first button added.
    for (Carrier carrier : carriers) {
      final String carrierCode = carrier.getCode();
      final String phoneNumber = phoneDb.getPhoneNumber(carrier.getCode(), nearbyAirport);
      // A carrier whose lookup gives an empty number gets no button.
      if (phoneNumber.length() > 0) {
        View container =
            inflater.inflate(R.layout.calltobook_carrier_phone_container, callAirline, false);
        TextView carrierName = (TextView) container.findViewById(R.id.carrier_name);
        final ImageView carrierLogo = (ImageView) container.findViewById(R.id.carrier_logo);
        carrierName.setText(carrier.getShortName());
        // The logo arrives through a callback, so the button may be added before its image. The
        // final carrierLogo lets the callback reach this button's own view.
        airlineIcons.loadIcon(AirlineIconCache.Size.LARGE, carrier.getCode(),
            new ContentHandler<Drawable>() {
              @Override
              public void handleContent(Drawable value) {
                carrierLogo.setImageDrawable(value);
              }
            });
        TextView phoneText = (TextView) container.findViewById(R.id.phone_text);
        phoneText.setText(phoneNumber);
        callAirline.addView(container);

        container.setClickable(true);
        container.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The tracked value is the whole-party total rounded to whole currency units, not the
            // per-seat price.
            tracker.sendEvent("Conversion", "Call carrier",
                carrierCode, total.roundedToNearestUnit().getUnits().longValue());
            // ACTION_DIAL opens the dialer with the number prefilled rather than placing the call.
            startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + phoneNumber)));
          }
        });
      }
    }

    // Price
    TextView priceText = new TextView(getActivity());
    priceText.setTextColor(getResources().getColor(R.color.list_view_label));
    // A single passenger sees only the total with the passenger description. Otherwise both prices
    // are shown, e.g. 150.00 per seat and 300.00 total for 2 passengers.
    if (passengers.getTotal() == 1) {
      priceText.setText(format.format(total) + " for " + passengerTypes.toString(passengers));
    } else {
      priceText.setText(
          format.format(perSeat) + " per seat\n" + format.format(total)
              + " total for " + passengers.getTotal()
              + " passengers.");
    }
    priceGroup.addView(priceText);

    // Itinerary
    flightDetailsPresenter.createFlightDetails(parameters, solutionResult, solution,
        itineraryGroup);

    // Travelers
    TextView passengerInfo = new TextView(getActivity());
    passengerInfo.setTextColor(getResources().getColor(R.color.list_view_label));
    passengerInfo.setText(passengerTypes.toString(passengers));
    // The passenger description appears in its own section as well as in the single-passenger
    // price line.
    passengersGroup.addView(passengerInfo);

    // Fare breakdown
    fareDetailsPresenter.createSimplifiedFareBreakdown(parameters, solutionResult, solution,
        faresGroup, solutionDetails);
  }

  /** List the carriers of the itinerary, sorted by total flight duration, longest first. */
  List<Carrier> carriersByFlightDuration(Result result, ResultPb.Solution solution) {
    // Segment carrier codes are resolved through the result's carrier map. The multiset then acts
    // as a per-carrier sum, adding each leg's duration as occurrences of that segment's carrier.
    Map<String, Carrier> carriers = result.getCarriers();
    final Multiset<Carrier> durations = HashMultiset.create();
    for (ResultPb.Slice slice : solution.getSliceList()) {
      for (ResultPb.Segment segment : slice.getSegmentList()) {
        for (ResultPb.Leg leg : segment.getLegList()) {
          durations.add(carriers.get(segment.getCarrier()), leg.getDuration());
        }
      }
    }
    // Example: carrier X with legs of 120 and 90 counts 210, and carrier Y with one leg of 300
    // counts 300, so the list is Y then X.
    List<Carrier> list = Lists.newArrayList(durations.elementSet());
    Collections.sort(list, new Comparator<Carrier>() {
      @Override
      public int compare(Carrier a, Carrier b) {
        // The arguments are swapped to sort in descending order. Carriers with equal totals keep
        // the iteration order of the element set, which a hash multiset does not define.
        return Ints.compare(durations.count(b), durations.count(a));
      }
    });
    return list;
  }
}
