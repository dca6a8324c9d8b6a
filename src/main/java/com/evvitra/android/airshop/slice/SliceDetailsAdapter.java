/*
 * Builds the Android views that describe one flight slice: a leg view per leg, with connection
 * views between them, plus a two-column legend table of amenities and warnings. setData must run
 * before getView, because building a leg reads the aircraft and carrier maps and the preferred
 * cabin. getView walks the legs in order and passes the same linked sets to both row builders,
 * which add the amenities and warnings they find. createLegendTable does not read those sets; it
 * lays out whatever amenity and warning sets its caller passes in.
 */
package com.evvitra.android.airshop.slice;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.apps.onthefly.boombox.Amenity;
import com.google.android.apps.onthefly.boombox.Connection;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.SliceInfo;
import com.google.android.apps.onthefly.boombox.data.Aircraft;
import com.google.android.apps.onthefly.boombox.data.Carrier;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Cabin;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.Places;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.Warning;
import com.evvitra.android.airshop.content.AirlineIconCache;
import com.evvitra.android.airshop.content.ContentHandler;
import com.evvitra.android.airshop.input.ParameterSummarizer;
import com.evvitra.android.airshop.view.DateFormatters;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class SliceDetailsAdapter {
    private static final String TAG = Logging.createTag("SliceDetailsAdapter");
    private static final boolean DEBUG = false;

    /**
     * These three fields stay null until setData runs, and createLegDetails dereferences all of
     * them.
     */
    private Map<String, Aircraft> aircrafts;
    private Map<String, Carrier> carriers;
    private Cabin preferredCabin;
    private AirlineIconCache airlineIcons;
    private Places places;
    
    private ParameterSummarizer summarizer;

    /**
     * The summarizer is built from the same Places instance that supplies the short city names for
     * layovers.
     */
    @Inject
    public SliceDetailsAdapter(AirlineIconCache airlineIcons, Places places) {
        this.airlineIcons = airlineIcons;
        this.places = places;
        this.summarizer = new ParameterSummarizer(places);
    }

    /**
     * Each argument goes through checkNotNull, so a null fails here rather than later during view
     * building. Calling this again replaces the data used by later getView calls.
     */
    public void setData(Map<String, Aircraft> aircrafts,
            Map<String, Carrier> carriers, Cabin preferredCabin) {
        this.aircrafts = Preconditions.checkNotNull(aircrafts);
        this.carriers = Preconditions.checkNotNull(carriers);
        this.preferredCabin = Preconditions.checkNotNull(preferredCabin);
    }

    /**
     * The layout id is inflated with no parent and becomes the container. Leg and connection views
     * are appended to it alternately, paired by position: connection i follows leg i. With three
     * legs and two connections the order is leg, connection, leg, connection, leg. Once
     * connections run out, the remaining legs get no connection view, and any extra connections
     * are never shown.
     */
    public View getView(Context context, SliceInfo sliceInfo, int id) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup sliceSummary = (ViewGroup) inflater.inflate(id, null);

        Iterator<ResultPb.Connection> connections = sliceInfo.getConnections().iterator();
        // Linked sets keep first-seen order and drop duplicates across legs, but they are dropped
        // when getView returns.
        Set<Amenity> amenities = Sets.newLinkedHashSet();
        Set<Warning> warnings = Sets.newLinkedHashSet();
        for (ResultPb.Leg leg : sliceInfo.getLegs()) {
            sliceSummary.addView(createLegDetails(inflater, sliceInfo, leg, preferredCabin,
                    amenities, warnings));
            if (connections.hasNext()) {
                ResultPb.Connection connection = connections.next();
                // The leg just added is the incoming leg, and its destination names the layover
                // city.
                sliceSummary.addView(createConnectionDetails(inflater, connection, leg, warnings));
            }
        }
        return sliceSummary;
    }

    public View createLegendTable(Context context, Set<Amenity> amenities,
            Set<Connection.Warning> warnings) {
        // Each legend item is indented by the medium airline logo size. Its bottom padding is 8dp
        // converted to pixels for the current display.
        int marginLeft = context.getResources().getDimensionPixelSize(R.dimen.airline_logo_medium);
        int bottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());
        TableLayout table = new TableLayout(context);
        int numItems = 0;
        TableRow row = new TableRow(context);
        // The first row is added before any items, so the table always has at least one row, even
        // when both sets are empty.
        table.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        int color = context.getResources().getColor(R.color.list_view_secondary);

        for (Amenity code : amenities) {
            com.evvitra.android.airshop.Amenity amenity = com.evvitra.android.airshop.Amenity
                    .fromBoombox(code);
            // Amenities with no app-side mapping are skipped and do not advance numItems.
            if (amenity != null) {
                row.addView(createLegendItem(context, amenity.toString(), amenity.getImage(context),
                        color, marginLeft, bottomPadding));
                numItems++;
                // A new row starts after every second item. For three amenities, items 1 and 2
                // fill row one and item 3 starts row two.
                if (numItems % 2 == 0) {
                    row = new TableRow(context);
                    table.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
                }
            }
        }
        // Warnings continue the same count, so one row can hold an amenity followed by a warning.
        for (Connection.Warning warning : warnings) {
            Warning boombox = Warning.fromConnection(warning);
            row.addView(createLegendItem(context, boombox.toString(), boombox.getImage(context),
                    color, marginLeft, bottomPadding));
            numItems++;
            if (numItems % 2 == 0) {
                row = new TableRow(context);
                table.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
            }
        }

        // An odd count gets an empty filler view so the last row still has two cells. An even
        // count leaves the last created row empty.
        if (numItems % 2 == 1) {
            row.addView(new View(context));
        }
        
        // Columns are stretched and shrunk only when at least one item exists.
        if (numItems > 0) {
            table.setStretchAllColumns(true);
            table.setShrinkAllColumns(true);            
        }
            
        return table;
    }

    /**
     * The icon sits left of a single-line caption that is ellipsized at the end. The drawable
     * padding is in pixels and the text size in scaled pixels.
     */
    private TextView createLegendItem(Context context, String caption, Drawable image, int color,
            int left, int bottom) {
        TextView item = new TextView(context);
        item.setText(caption);
        item.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
        item.setCompoundDrawablePadding(10);
        item.setTextColor(color);
        item.setTextSize(12);
        item.setEllipsize(TextUtils.TruncateAt.END);
        item.setMaxLines(1);
        item.setPadding(left, 0, 0, bottom);

        return item;
    }

    /**
     * Fills one leg row from the proto leg. It adds the leg's parsed amenities to sliceAmenities
     * and its overnight warning to sliceWarnings for the legend.
     */
    private ViewGroup createLegDetails(LayoutInflater inflater, SliceInfo sliceInfo, ResultPb.Leg leg,
            Cabin preferredCabin, Set<Amenity> sliceAmenities, Set<Warning> sliceWarnings) {
        Context context = inflater.getContext();
        ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.leg_details, null);
        ResultPb.Slice slice = sliceInfo.getSlice();
        DateTime legDeparture = ResultProtoUtils.protoToDateTime(leg.getDeparture());
        DateTime legArrival = ResultProtoUtils.protoToDateTime(leg.getArrival());
        DateTime sliceDeparture = ResultProtoUtils.protoToDateTime(slice.getDeparture());

        // Logo and code
        final ImageView airlineIcon = (ImageView) vg.findViewById(R.id.leg_airline);
        // The placeholder shows until the icon cache calls the handler with the loaded logo.
        airlineIcon.setImageResource(R.drawable.unknown_medium);
        // The first two characters of the flight string are the carrier code, and the rest is
        // parsed as the number below. For "AB123", the carrier is "AB" and the number is 123.
        String carrierCode = leg.getFlight().substring(0, 2);
        airlineIcons.loadIcon(AirlineIconCache.Size.MEDIUM, carrierCode, new ContentHandler<Drawable>() {
            @Override
            public void handleContent(Drawable logo) {
                airlineIcon.setImageDrawable(logo);
            }
        });

        // Origin Destination
        TextView locations = (TextView) vg.findViewById(R.id.leg_locations);
        // The route line is hidden when this leg spans the whole slice, as on a nonstop.
        if (leg.getOrigin().equals(slice.getOrigin()) && leg.getDestination().equals(slice.getDestination())) {
            locations.setVisibility(View.GONE);
        } else {
            String origin = leg.getOrigin();
            String destination = leg.getDestination();
            locations.setText(summarizer.airportPairText(origin, destination));
        }

        // Departure - Arrival
        TextView time = (TextView) vg.findViewById(R.id.leg_time);
        time.setText(String.format("%s%s - %s%s", DateFormatters.LOCAL_TIME.print(legDeparture),
                DateFormatters.amPm(legDeparture), DateFormatters.LOCAL_TIME.print(legArrival),
                DateFormatters.amPm(legArrival)));

        // Departure Date
        TextView date = (TextView) vg.findViewById(R.id.leg_date);
        // The date is shown only when the leg departs on a different day of the month than the
        // slice does.
        if (legDeparture.get(DateTimeFieldType.dayOfMonth()) != sliceDeparture.get(DateTimeFieldType.dayOfMonth())) {
            date.setText(DateFormatters.SHORT_DATE.print(legDeparture));
        } else {
            date.setVisibility(View.GONE);
        }

        // Overnight
        View warnOvernight = vg.findViewById(R.id.leg_warn_overnight);
        TextView overnightDate = (TextView) vg.findViewById(R.id.leg_overnight_date);
        // The overnight icon comes from the leg's warning strings matching the enum name. The
        // arrival date is decided separately, by the day of the month changing between departure
        // and arrival.
        boolean overnightFlight = leg.getWarningList().contains(Connection.Warning.overnight.name());
        boolean showOvernightDate = legDeparture.getDayOfMonth() != legArrival.getDayOfMonth();
        if (showOvernightDate) {
            overnightDate.setText(" (" + DateFormatters.SHORT_DATE.print(legArrival) + ")");
        } else {
            overnightDate.setVisibility(View.GONE);
        }
        if (overnightFlight) {
            warnOvernight.setVisibility(View.VISIBLE);
            sliceWarnings.add(Warning.OvernightFlight);
        } else {
            warnOvernight.setVisibility(View.GONE);
        }

        // Duration
        TextView duration = (TextView) vg.findViewById(R.id.leg_duration);
        // The time period type has no day field, so whole days fold into hours. For example, 25
        // hours 30 minutes prints as "25h 30m".
        Period period = new Period(legDeparture, legArrival).withPeriodType(PeriodType.time());
        duration.setText(String.format("%dh %dm", period.getHours(), period.getMinutes()));

        // Flight Number and Aircraft
        TextView flightAndAircraft = (TextView) vg.findViewById(R.id.leg_flight_and_aircraft);
        // Both codes must be keys in the maps from setData. A missing key yields null, and
        // getShortName then throws.
        Carrier carrier = carriers.get(carrierCode);
        Aircraft aircraft = aircrafts.get(leg.getAircraft());
        // parseInt throws NumberFormatException if anything after the two-letter code is not
        // digits.
        int flightNumber = Integer.parseInt(leg.getFlight().substring(2));
        flightAndAircraft.setText(String.format("%s %d \u2022 %s",
                carrier.getShortName(), flightNumber, aircraft.getShortName()));
        
        // Disclosure
        TextView disclosureText = (TextView) vg.findViewById(R.id.leg_disclosure);
        // Explicit disclosure text wins. Otherwise the operating carrier's name is used. If that
        // carrier is unknown, the view stays visible with whatever text the layout gives it.
        if (leg.hasOperationalDisclosure()) {
            disclosureText.setVisibility(View.VISIBLE);
            ResultPb.OperationalDisclosure op = leg.getOperationalDisclosure();
            if (op.hasText()) {
                disclosureText.setText(op.getText());
            } else {
                Carrier opCarrier = carriers.get(op.getAirlineCode());
                if (opCarrier != null) {
                    disclosureText.setText("Operated by " + opCarrier.getShortName());
                }
            }
        } else {
            disclosureText.setVisibility(View.GONE);
        }

        // Amenities
        ViewGroup amenities = (ViewGroup) vg.findViewById(R.id.amenities);
        Set<Amenity> legAmenities = Sets.newHashSet();
        // Meal codes and amenity codes merge into one set. Amenity codes that parse to null are
        // dropped.
        if (leg.getMealCodeCount() > 0) {
            legAmenities.addAll(Amenity.fromMealCodes(leg.getMealCodeList()));
        }
        for (String code : leg.getAmenityList()) {
            Amenity amenityType = Amenity.parse(code);
            if (amenityType != null) {
                legAmenities.add(amenityType);
            }
        }

        // Merge the leg amenities into the slice amenities for the legend
        sliceAmenities.addAll(legAmenities);

        // This is true if any leg amenity will get an icon below, and it decides whether a bullet
        // separator follows the cabin name.
        boolean displayedAmenities = false;
        for (Amenity amenity : legAmenities) {
            displayedAmenities |= com.evvitra.android.airshop.Amenity.fromBoombox(amenity) != null;
        }

        // Cabin
        TextView cabin = (TextView) vg.findViewById(R.id.leg_cabin);
        // The proto cabin maps to Cabin by constant name. valueOf throws if no constant has that
        // name.
        Cabin legCabin = Cabin.valueOf(leg.getCabin().name());
        cabin.setText(new StringBuilder().append(legCabin.displayName()).append(displayedAmenities ? " \u2022 " : "").toString());
        // Cabins compare by enum declaration order. A leg cabin ordered before the preferred one
        // is drawn in the non-preferred colour.
        if (legCabin.compareTo(preferredCabin) < 0) {
            cabin.setTextColor(context.getResources().getColor(R.color.nonpreferred_cabin_text));                
        }

        // Amenities
        for (Amenity amenity : legAmenities) {
            com.evvitra.android.airshop.Amenity type = com.evvitra.android.airshop.Amenity
                    .fromBoombox(amenity);
            if (type != null) {
                ImageView iv = new ImageView(inflater.getContext());
                iv.setImageDrawable(type.getImage(inflater.getContext()));
                iv.setPadding(2, 0, 2, 0);
                amenities.addView(iv);
            }
        }
        
        return vg;
    }

    /**
     * Fills one layover row and adds each app-level warning it shows to sliceWarnings.
     */
    private View createConnectionDetails(LayoutInflater inflater, ResultPb.Connection connection,
            ResultPb.Leg incomingLeg, Set<Warning> sliceWarnings) {
        ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.connection_details, null);

        TextView connectionInfo = (TextView) vg.findViewById(R.id.connection_label);
        connectionInfo.setText("Layover in " + places.airport2shortCity(incomingLeg.getDestination()));
        
        // Connection time
        TextView connectionDuration = (TextView) vg.findViewById(R.id.connection_duration);
        int minutes = connection.getDuration();
        // The connection duration is in minutes and is split into hours and minutes. For example,
        // 135 prints as "2h 15m".
        connectionDuration.setText(minutes / 60 + "h " + minutes % 60 + "m");

        ImageView warnRiskyConnection = (ImageView) vg.findViewById(R.id.connection_warn_risky);
        ImageView warnShortConnection = (ImageView) vg.findViewById(R.id.connection_warn_short);
        ImageView warnLongLayover = (ImageView) vg.findViewById(R.id.connection_warn_layover_long);
        ImageView warnOvernight = (ImageView) vg.findViewById(R.id.connection_warn_overnight);
        
        // Each of the four checks hides its icon when the warning name is absent and otherwise
        // records the matching app Warning.
        if (!connection.getWarningList().contains(Connection.Warning.riskyConnection.name())) {
            warnRiskyConnection.setVisibility(View.GONE);
        } else {
            sliceWarnings.add(Warning.RiskyConnection);
        }
        if (!connection.getWarningList().contains(Connection.Warning.tightConnection.name())) {
            warnShortConnection.setVisibility(View.GONE);
        } else {
            sliceWarnings.add(Warning.ShortConnection);
        }
        if (!connection.getWarningList().contains(Connection.Warning.longLayover.name())) {
            warnLongLayover.setVisibility(View.GONE);
        } else {
            sliceWarnings.add(Warning.LongLayover);
        }
        if (!connection.getWarningList().contains(Connection.Warning.overnight.name())) {
            warnOvernight.setVisibility(View.GONE);
        } else {
            // An overnight connection maps to the same OvernightFlight value as an overnight leg,
            // so the slice set holds a single entry for both.
            sliceWarnings.add(Warning.OvernightFlight);
        }

        return vg;
    }
}
