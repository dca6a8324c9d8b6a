/*
 * Shows a selected itinerary's total distance and CO2, plus a table of slices and their legs,
 * converting to kilometres and kilograms outside the US and UK locales. Content is built once:
 * either when both the solution list result and the chosen solution have arrived as bus events, or
 * when a saved itinerary's repriced result arrives, and viewIsRendered blocks a second build.
 * onAttach must run before rendering because it sets metricUnits, and onCreateView must run first
 * because populateContent writes into the views it finds. Totals come from walking every leg of
 * the solution, while the table shows the same per-leg values through createLegDistanceView.
 */
package com.evvitra.android.airshop.review;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.SliceInfo;
import com.google.android.apps.onthefly.boombox.data.Aircraft;
import com.google.android.apps.onthefly.boombox.data.Carrier;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Cabin;
import com.evvitra.android.airshop.Places;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.activity.BaseFragment;
import com.evvitra.android.airshop.content.AirlineIconCache;
import com.evvitra.android.airshop.content.CrossFadeOnLoad;
import com.evvitra.android.airshop.service.SearchTypes;
import com.squareup.otto.Subscribe;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DistanceDetailFragment extends BaseFragment {

    private static final DateTimeFormatter SHORT_DATE_FORMAT = DateTimeFormat
      .forPattern("E, MMM d");

    /**
     * Multiplies a distance in miles, e.g. 1000 miles gives Math.round(1609.344) = 1609 km.
     */
    private static final double KILOMETERS_PER_MILE = 1.6093440055847168;
    /**
     * Pounds of CO2 are divided by this to get kilograms, e.g. 500 lbs / 2.2046 rounds to 227 kg.
     */
    private static final double POUNDS_PER_KILOGRAM = 2.204622507095337;
    /**
     * Uses the default locale's number style, so a value such as 1609 is printed with that
     * locale's grouping separator.
     */
    private final NumberFormat numberFormat;

    private SearchTypes.SolutionListResult solutionListResult;
    private ResultPb.Solution solutionForDetails;
    /**
     * Set once content is populated, so later events do not append a second set of rows to
     * sliceDistanceDetail.
     */
    private boolean viewIsRendered;
    private ViewGroup sliceDistanceDetail;
    private TextView distance;
    private TextView distanceUnit;
    private TextView emissionsUnit;
    private TextView emissions;
    /**
     * Fixed in onAttach; every conversion and unit label below reads it.
     */
    private boolean metricUnits;

    // Injected dependencies
    //
    @Inject
    Places places;

    @Inject
    AirlineIconCache airlineIcons;

    public void setPlaces(Places places) {
        this.places = places;
    }

    public void setAirlineIcons(AirlineIconCache airlineIcons) {
        this.airlineIcons = airlineIcons;
    }

    public DistanceDetailFragment() {
        this.numberFormat = NumberFormat.getInstance();
    }


    //------------------------------------------------------
    // Activity methods
    //------------------------------------------------------
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Use metric units if we're in 'non-imperial' Locales.
        //
        Configuration configuration = activity.getResources().getConfiguration();
        // Only exact matches for Locale.US and Locale.UK keep miles and pounds; any other locale,
        // including another English one such as Locale.CANADA, switches to metric.
        metricUnits = (!configuration.locale.equals(Locale.US) && !configuration.locale.equals(Locale.UK));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

        // The scroll view wraps the inflated layout so a long slice table can scroll, and it is
        // the view the fragment returns.
        ScrollView scrollView = new ScrollView(container.getContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));

        ViewGroup distances = (ViewGroup) inflater
          .inflate(R.layout.distance_details, container, false);
        scrollView.addView(distances, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));

        // These views and the slice container are kept in fields because populateContent fills
        // them later, when the bus events arrive.
        distance = (TextView) distances.findViewById(R.id.distance);
        distanceUnit = (TextView) distances.findViewById(R.id.distance_unit);
        emissions = (TextView) distances.findViewById(R.id.emissions);
        emissionsUnit = (TextView) distances.findViewById(R.id.emissions_unit);

        sliceDistanceDetail = (ViewGroup) distances.findViewById(R.id.distance_slices);

        return scrollView;
    }

    /**
     * The two events may arrive in either order; each handler only stores its payload and lets
     * updateState decide whether both are present.
     */
    @Subscribe
    public void onSolutionListResult(SearchTypes.SolutionListResult solutionListResult) {
        this.solutionListResult = solutionListResult;
        updateState();
    }

    @Subscribe
    public void onSolutionForDetails(ResultPb.Solution solutionForDetails) {
        this.solutionForDetails = solutionForDetails;
        updateState();
    }

    /**
     * Renders only when both payloads are non-null and nothing has been rendered yet, so whichever
     * event arrives second triggers the build.
     */
    private void updateState() {
        if (null != solutionListResult && null != solutionForDetails) {
            if (!viewIsRendered) {
                Result result = solutionListResult.getResult();
                populateContent(result, solutionForDetails);
                viewIsRendered = true;
            }
        }
    }

    // Guard against doubling up the UI elements if the content has already been populated.
    //
    @Subscribe
    public void onSavedItineraryLoaded(SavedItineraryLoadedEvent event) {
        if (!viewIsRendered) {
            Result result = event.repriceResult;
            // A saved itinerary has no separately chosen solution, so the repriced result's first
            // solution is used, passed through inlineSolution before rendering.
            ResultPb.Solution solution = result.getFirstSolution();
            populateContent(result, result.inlineSolution(solution));
            viewIsRendered = true;
        }
    }

    // Separate method so that it may be used for saved itineraries and for normal itineraries
    // populated from a list + repricing.
    //
    private void populateContent(Result result, ResultPb.Solution solution) {
        // Explicitly no currency for distances.
        int totalDistance = totalDistance(solution);
        // The miles are summed first and converted once, so rounding happens on the total rather
        // than on each leg.
        if (metricUnits) {
            totalDistance = (int) Math.round(totalDistance * KILOMETERS_PER_MILE);
        }
        distance.setText(numberFormat.format(totalDistance));
        distanceUnit.setText("total " + (metricUnits ? "km" : "miles") + " per passenger");

        // totalCo2 must run before incompleteCo2 is read below, because it is what sets that flag.
        int co2 = totalCo2(solution);
        if (metricUnits) {
            co2 = (int) Math.round(co2 / POUNDS_PER_KILOGRAM);
        }

        // Example: leg emissions of 300, 0 and 200 give co2 = 500 with the flag set, shown as ">
        // 500"; if no leg has emissions, co2 is 0 and "??" is shown.
        if (incompleteCo2) {
            if (co2 > 0) {
                emissions.setText("> " + numberFormat.format(co2));
            } else {
                emissions.setText("??");
            }
        } else {
            emissions.setText(numberFormat.format(co2));
        }
        emissionsUnit.setText("total " + (metricUnits ? "kg" : "lbs") + " of CO\u2082 per seat");

        // Now build a table of the slices and legs.
        //
        LayoutInflater inflater = LayoutInflater.from(sliceDistanceDetail.getContext());
        int sliceIndex = 0;
        // The loop counts the slices listed by ResultProtoUtils.slices and, for each index, passes
        // the solution's own slice at that index.
        for (ResultPb.Slice slice : ResultProtoUtils.slices(result, solution)) {
            sliceDistanceDetail.addView(createSliceDistanceView(result, solution.getSlice(
              sliceIndex), sliceIndex, inflater, sliceDistanceDetail));
            ++sliceIndex;
        }
    }

    /**
     * Builds one slice block with a date line, optional column headers and then one row per leg,
     * each appended inside the returned container.
     */
    private View createSliceDistanceView(Result result, ResultPb.Slice slice, int sliceIndex,
      LayoutInflater inflater, ViewGroup sliceList) {

        ViewGroup sliceDetailsContainer = (ViewGroup) inflater
          .inflate(R.layout.distance_slice_details, sliceList, false);
        // Column headers are shown only for the first slice, so the table has a single header row
        // at the top.
        if (sliceIndex == 0) {
            sliceDetailsContainer.findViewById(R.id.distance_headers).setVisibility(View.VISIBLE);
        }
        if (metricUnits) {
            ((TextView) sliceDetailsContainer.findViewById(R.id.miles_header)).setText("km");
            ((TextView) sliceDetailsContainer.findViewById(R.id.co2_header)).setText("CO\u2082(kg)");
        }
        TextView sliceDate = (TextView) sliceDetailsContainer.findViewById(R.id.slice_date);
        DateTime dateTime = ResultProtoUtils.protoToDateTime(slice.getDeparture());
        // Prints the departure as an abbreviated weekday, an abbreviated month and the day of the
        // month.
        sliceDate.setText(SHORT_DATE_FORMAT.print(dateTime));

        // Legs are read through a SliceInfo built for the coach cabin.
        SliceInfo sliceInfo = new SliceInfo(result, Cabin.COACH, slice);

        for (ResultPb.Leg leg : sliceInfo.getLegs()) {
            View legDetailsView = createLegDistanceView(result, leg, inflater,
              sliceDetailsContainer);
            sliceDetailsContainer.addView(legDetailsView);
        }

        return sliceDetailsContainer;
    }

    /**
     * Fills one leg row with logo, route, flight label, aircraft, distance and emissions. It needs
     * places and airlineIcons set and the fragment attached, since it reads resources through
     * getActivity.
     */
    public View createLegDistanceView(Result result, ResultPb.Leg leg, LayoutInflater inflater,
      ViewGroup container) {
        // The flight is the two-letter carrier code followed by the flight number.
        String carrierCode = leg.getFlight().substring(0, 2);
        // For "AA123" this gives carrier "AA" and number 123, and a leading zero as in "AA0123" is
        // dropped by parseInt. A flight string shorter than two characters, or one with a
        // non-numeric tail, throws.
        int flightNumber = Integer.parseInt(leg.getFlight().substring(2));
        ViewGroup legDetails = (ViewGroup) inflater
          .inflate(R.layout.distance_leg_details, container, false);
        ImageView airlineLogo = (ImageView) legDetails.findViewById(R.id.leg_airline);
        // A placeholder is set first, and the icon cache later cross-fades the real logo into the
        // same view.
        airlineLogo
          .setImageDrawable(getActivity().getResources().getDrawable(R.drawable.unknown_large));
        airlineIcons
          .loadIcon(AirlineIconCache.Size.LARGE, carrierCode, CrossFadeOnLoad.into(airlineLogo));

        TextView legLocation = (TextView) legDetails.findViewById(R.id.leg_locations);

        String origin = leg.getOrigin();
        String destination = leg.getDestination();
        legLocation.setText(places.airport2shortCity(origin) + " to " + places
          .airport2shortCity(destination));

        TextView legFlight = (TextView) legDetails.findViewById(R.id.leg_flight);
        Map<String, Carrier> carriers = result.getCarriers();
        Map<String, Aircraft> aircrafts = result.getAircrafts();
        // The carrier's short name is looked up by the two-letter code in the result's carrier
        // table, and the aircraft below by the leg's aircraft code.
        legFlight.setText(carriers.get(carrierCode).getShortName() + " " + flightNumber);

        TextView legAircraft = (TextView) legDetails.findViewById(R.id.leg_aircraft);
        legAircraft.setText(aircrafts.get(leg.getAircraft()).getShortName());

        TextView legDistance = (TextView) legDetails.findViewById(R.id.distance);
        TextView legEmissions = (TextView) legDetails.findViewById(R.id.emissions);

        int distance = leg.getDistance();
        if (metricUnits) {
            // Each leg is rounded on its own, so the leg values in km need not add up exactly to
            // the rounded total.
            distance = (int) Math.round(distance * KILOMETERS_PER_MILE);
        }
        legDistance.setText(numberFormat.format(distance));

        // A missing or zero emission value shows "??" for that leg, the same condition that marks
        // the total as incomplete.
        if (leg.hasCo2Emissions() && leg.getCo2Emissions() > 0) {
            int co2 = leg.getCo2Emissions();
            if (metricUnits) {
                co2 = (int) Math.round(co2 / POUNDS_PER_KILOGRAM);
            }
            legEmissions.setText(numberFormat.format(co2));
        } else {
            legEmissions.setText("??");
        }

        return legDetails;
    }

    /**
     * Sums every leg's distance across all slices and segments in the leg's own unit, e.g. legs of
     * 500 and 700 give 1200.
     */
    int totalDistance(ResultPb.Solution solution) {
        int totalDistance = 0;
        for (ResultPb.Slice slice : solution.getSliceList()) {
            for (ResultPb.Segment segment : slice.getSegmentList()) {
                for (ResultPb.Leg leg : segment.getLegList()) {
                    totalDistance += leg.getDistance();
                }
            }
        }
        return totalDistance;
    }

    /**
     * Set by totalCo2 when any leg lacks a positive emissions value, and read by populateContent;
     * nothing here sets it back to false.
     */
    boolean incompleteCo2 = false;

    /**
     * Walks the same legs as totalDistance but adds only positive emission values, returning the
     * partial sum when some legs are skipped.
     */
    int totalCo2(ResultPb.Solution solution) {
        int totalDistance = 0;
        for (ResultPb.Slice slice : solution.getSliceList()) {
            for (ResultPb.Segment segment : slice.getSegmentList()) {
                for (ResultPb.Leg leg : segment.getLegList()) {
                    if (leg.hasCo2Emissions() && leg.getCo2Emissions() > 0) {
                        totalDistance += leg.getCo2Emissions();
                    } else {
                        incompleteCo2 = true;
                    }
                }
            }
        }
        return totalDistance;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this screen under the name "Distance Detail" through the tracker inherited from
        // BaseFragment.
        tracker.sendView("Distance Detail");
    }
}
