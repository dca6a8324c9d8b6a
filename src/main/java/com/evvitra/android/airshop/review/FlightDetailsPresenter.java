/*
 * Builds a read-only flight itinerary into a parent view group. Each slice gets a header with date
 * and route, a body produced by SliceDetailsAdapter, and a divider if another slice follows.
 * Amenities and warnings gathered from every slice feed one legend table appended last. The
 * adapter is given the result's aircraft and carrier tables and the searched cabin before any
 * slice is drawn, and each call only appends, so calling twice on the same parent duplicates the
 * content.
 */
package com.evvitra.android.airshop.review;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.onthefly.boombox.Amenity;
import com.google.android.apps.onthefly.boombox.Connection;
import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.SliceInfo;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.evvitra.android.airshop.Places;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.content.AirlineIconCache;
import com.evvitra.android.airshop.slice.SliceDetailsAdapter;

import java.util.Set;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class FlightDetailsPresenter {

    private static final DateTimeFormatter SHORT_DATE_FORMAT = DateTimeFormat
      .forPattern("E, MMM d");

    /**
     * Passed to each SliceDetailsAdapter, and places also supplies the short city names in slice
     * headers.
     */
    private AirlineIconCache airlineIcons;
    private Places places;

    @Inject
    public FlightDetailsPresenter(AirlineIconCache airlineIcons, Places places) {
        this.airlineIcons = airlineIcons;
        this.places = places;
    }

    /**
     * Appends to parent in order: for each slice a header, its body, and a divider if another
     * slice follows, then one legend.
     */
    public void createFlightDetails(Parameters parameters, Result solutionListResult,
      ResultPb.Solution solutionForDetails,
      ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The slices are counted up front so the loop can recognise the last slice and skip its
        // divider.
        int slices = Iterables.size(ResultProtoUtils.slices(solutionListResult, solutionForDetails));
        SliceDetailsAdapter sliceAdapter = new SliceDetailsAdapter(airlineIcons, places);
        sliceAdapter.setData(solutionListResult.getAircrafts(), solutionListResult.getCarriers(),
          parameters.getCabin());
        // Sets merge repeats, so an amenity or warning that occurs on several slices appears only
        // once in the legend.
        Set<Amenity> amenities = Sets.newHashSet();
        Set<Connection.Warning> warnings = Sets.newHashSet();
        for (ResultPb.Slice slice : ResultProtoUtils.slices(solutionListResult, solutionForDetails)) {
            // Create the slice header. Non-interactive content.
            //
            SliceInfo info = new SliceInfo(solutionListResult,
              parameters.getCabin(), slice);
            parent.addView(createSliceHeader(inflater, slice, parent));
            // The adapter draws the slice body from a SliceInfo built with the searched cabin,
            // using the aircraft and carrier tables set above.
            ViewGroup sliceViewGroup = (ViewGroup) sliceAdapter.getView(parent.getContext(), info,
              R.layout.itinerary_slice_details);
            TextView locationsView = (TextView) sliceViewGroup.findViewById(R.id.leg_locations);
            // Show the leg locations in the normal typeface.
            //
            if (locationsView != null) {
                // findViewById gives null when the slice layout has no such view, so the typeface
                // is changed only when the view exists.
                locationsView.setTypeface(null, Typeface.NORMAL);
            }
            parent.addView(sliceViewGroup);
            // With 3 slices the counter becomes 2, 1 and 0 after each slice, so dividers follow
            // only the first two.
            if (--slices > 0) {
                View sliceDivider = inflater.inflate(R.layout.slice_divider, parent, false);
                parent.addView(sliceDivider);
            }
            amenities.addAll(info.getAllAmenities());
            warnings.addAll(info.getAllWarnings());
        }
        // Create a table of the legends and add it.
        View legend = sliceAdapter.createLegendTable(parent.getContext(), amenities, warnings);
        parent.addView(legend, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    // Used for non-interactive slice headers.
    //
    private ViewGroup createSliceHeader(LayoutInflater inflater, ResultPb.Slice slice, ViewGroup parent) {
        // Inflated against parent for its layout params but not attached; the caller adds it.
        ViewGroup p = (ViewGroup) inflater.inflate(R.layout.slice_details, parent, false);
        TextView sliceDate = (TextView) p.findViewById(R.id.slice_date);
        DateTime dateTime = ResultProtoUtils.protoToDateTime(slice.getDeparture());
        sliceDate.setText(SHORT_DATE_FORMAT.print(dateTime));
        TextView sliceLocations = (TextView) p.findViewById(R.id.slice_locations);
        String origin = slice.getOrigin();
        String destination = slice.getDestination();
        // Produces text of the form "city (ORIGIN) to city (DEST)", with the airport codes from
        // the slice and short city names from places.
        sliceLocations.setText(
          places.airport2shortCity(origin) + " (" + origin + ") to " + places
            .airport2shortCity(destination)
            + " (" + destination + ")");
        return p;
    }
}
