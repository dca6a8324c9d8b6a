/*
 * Condenses one flight slice from the result protos into display values: endpoints, times, travel
 * time, airline codes, amenities, warnings, legs, connections and two derived flags. The
 * constructor does all the work once, walking every segment of the slice and every leg of each
 * segment and folding each into the shared collections and flags. Afterwards only the two display
 * toggles change, through their setters.
 */
package com.google.android.apps.onthefly.boombox;

import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Cabin;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class SliceInfo {

    private final ResultPb.Slice slice;
    private final Duration travelTime;
    private final Set<Amenity> allAmenities;
    private final Set<Connection.Warning> allWarnings;
    private final List<ResultPb.Leg> legs;
    private final List<ResultPb.Connection> connections;
    private final DateTime arrival;
    private final DateTime departure;
    private String originAirport;
    private String destinationAirport;
    /**
     * Used as an insertion-ordered set: keys are two-letter airline prefixes and values are always
     * null, so repeats collapse and first-seen order is kept.
     */
    private Map<String, Void> airlineCodes;
    private boolean nextDayArrival;
    /**
     * Starts true and can only be turned off, by handleSegment.
     */
    private boolean preferredCabin = true;
    private boolean departureDateVisible;
    private boolean showEndpointAirports;

    public SliceInfo(@Nullable Result result, Cabin preferredCabin, ResultPb.Slice slice) {
        this.slice = slice;
        originAirport = slice.getOrigin();
        departure = ResultProtoUtils.protoToDateTime(slice.getDeparture());
        destinationAirport = slice.getDestination();
        arrival = ResultProtoUtils.protoToDateTime(slice.getArrival());
        // A first guess from calendar days only: departing 23:30 on the 4th and landing 01:10 on
        // the 5th gives true; overnight warnings found later can still set it.
        nextDayArrival = arrival.getDayOfMonth() != departure.getDayOfMonth();
        airlineCodes = Maps.newLinkedHashMap();
        connections = Lists.newArrayList();
        legs = Lists.newArrayList();
        allAmenities = Sets.newHashSet();
        allWarnings = Sets.newHashSet();
        // result may be null here, since the two-argument constructor passes null; it is handed on
        // to ResultProtoUtils together with the slice.
        for (ResultPb.Segment segment : ResultProtoUtils.segments(result, slice)) {
            handleSegment(result, preferredCabin, segment);
        }
        // Taken from the slice's own endpoint times, not summed from legs: 09:00 to 13:30 gives
        // 4h30m.
        travelTime = new Duration(departure, arrival);
    }

    public SliceInfo(Cabin preferredCabin, ResultPb.Slice slice) {
        this(null, preferredCabin, slice);
    }

    private void handleSegment(Result result, Cabin preferredCabin, ResultPb.Segment segment) {
        // The slice stops counting as preferred cabin if any segment's lowest listed cabin number
        // is below the preferred cabin's number. Every segment must list at least one cabin, or
        // Collections.min throws NoSuchElementException.
        if (Collections.min(segment.getCabinList()).getNumber() < preferredCabin.intValue()) {
            this.preferredCabin = false;
        }
        // Legs are handled before the segment's own connection, so a segment whose leg has
        // connection c1 and which itself has connection c2 adds [c1, c2] to connections.
        for (ResultPb.Leg leg : ResultProtoUtils.legs(result, segment)) {
            handleLeg(leg);
        }
        if (segment.hasConnection()) {
            ResultPb.Connection cxn = segment.getConnection();
            connections.add(segment.getConnection());
            // Segment connections are parsed whatever their warning count; leg connections in
            // handleLeg skip this step when they have none.
            Set<Connection.Warning> warnings = Connection.Warning.valuesFromList(cxn.getWarningList());
            nextDayArrival |= warnings.contains(Connection.Warning.overnight);
            allWarnings.addAll(warnings);
        }
    }

    private void handleLeg(ResultPb.Leg leg) {
        // Leg warnings are raw strings, so the overnight check compares against the enum's
        // toString form; these leg-level warnings are not added to allWarnings.
        nextDayArrival |= leg.getWarningList().contains(Connection.Warning.overnight.toString());
        // The first two characters of the flight become the airline code, e.g. "XY123" gives "XY";
        // a flight string shorter than two characters makes substring throw.
        airlineCodes.put(leg.getFlight().substring(0, 2), null);
        legs.add(leg);
        allAmenities.addAll(Amenity.fromValues(leg.getAmenityList()));
        allAmenities.addAll(Amenity.fromMealCodes(leg.getMealCodeList()));
        if (leg.hasConnection()) {
            ResultPb.Connection cxn = leg.getConnection();
            connections.add(cxn);
            if (cxn.getWarningCount() > 0) {
                Set<Connection.Warning> warnings = Connection.Warning.valuesFromList(cxn.getWarningList());
                nextDayArrival |= warnings.contains(Connection.Warning.overnight);
                allWarnings.addAll(warnings);
            }
        }
    }

    /**
     * Key view of the ordered map, so codes come back in first-seen order without duplicates.
     */
    public Set<String> getAirlineCodes() {
        return airlineCodes.keySet();
    }

    public Set<Amenity> getAllAmenities() {
        return allAmenities;
    }

    public Set<Connection.Warning> getAllWarnings() {
        return allWarnings;
    }

    public boolean isPreferredCabin() {
        return preferredCabin;
    }

    public ResultPb.Slice getSlice() {
        return slice;
    }

    public Duration getTravelTime() {
        return travelTime;
    }

    /**
     * Returns the list handleLeg filled, not a copy; the other collection getters work the same
     * way.
     */
    public List<ResultPb.Leg> getLegs() {
        return legs;
    }

    public List<ResultPb.Connection> getConnections() {
        return connections;
    }

    public DateTime getArrival() {
        return arrival;
    }

    public DateTime getDeparture() {
        return departure;
    }

    public String getOrigin() {
        return originAirport;
    }

    public String getDestination() {
        return destinationAirport;
    }

    public boolean isDepartureDateVisible() {
        return departureDateVisible;
    }

    public void setDepartureDateVisible(boolean departureDateVisible) {
        this.departureDateVisible = departureDateVisible;
    }

    public boolean showEndpointAirports() {
        return showEndpointAirports;
    }

    public void setShowEndpointAirports(boolean showEndpointAirports) {
        this.showEndpointAirports = showEndpointAirports;
    }

    public boolean isNextDayArrival() {
        return nextDayArrival;
    }

}
