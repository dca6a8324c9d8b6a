/*
 * Builds a plain-text description of a chosen itinerary by appending to a StringBuilder the caller
 * supplies. Callers invoke the public append methods for flight details, passengers, pricing
 * summary and pricing details. Each section after the flights opens with a blank line and the
 * DIVIDER line, so calling them in sequence yields one document. Flight details walk each slice,
 * then its legs with their connections in between. Pricing details group booking infos by fare,
 * then print the fares, their taxes, pricing-level taxes, totals, notes and fare construction
 * lines. The injected Places and PassengerTypes turn airport codes and passenger counts into
 * readable text.
 */
package com.evvitra.android.airshop.review;

import com.google.android.apps.onthefly.boombox.Amenity;
import com.google.android.apps.onthefly.boombox.Connection;
import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.SliceInfo;
import com.google.android.apps.onthefly.boombox.data.Aircraft;
import com.google.android.apps.onthefly.boombox.data.Carrier;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.Passengers;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.BookingInfo;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.Fare;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.FareTax;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.Leg;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.Note;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.OperationalDisclosure;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.Pricing;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.Slice;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.Solution;
import com.google.android.apps.onthefly.boombox.proto.ResultPb.SolutionDetails;
import com.google.android.apps.onthefly.common.Cabin;
import com.google.android.apps.onthefly.common.CurrencyFormat;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.PassengerTypes;
import com.evvitra.android.airshop.Places;
import com.evvitra.android.airshop.input.ParameterSummarizer;
import com.evvitra.android.airshop.util.DateTimeFormats;
import com.evvitra.android.airshop.view.DateFormatters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Formats a selected itinerary as text.
 */
public class ItineraryTextFormat {

  private static final boolean DEBUG = false;

  private static final String TAG =
      Logging.createTag("ItineraryTextFormat");

  private static final CurrencyFormat CURRENCY_FORMAT = CurrencyFormat.defaultInstance();

  private Places places;
  private PassengerTypes passengerTypes;
  private ParameterSummarizer parameterSummarizer;

  @Inject
  public ItineraryTextFormat(Places places,
      PassengerTypes passengerTypes) {

    this.places = places;
    this.passengerTypes = passengerTypes;
    // The summarizer is built here from the same Places rather than injected; it supplies the
    // airport pair text for legs whose endpoints differ from their slice.
    this.parameterSummarizer = new ParameterSummarizer(places);
  }

  private static final String DIVIDER = "-------";
  /**
   * Nine spaces, used to indent continuation lines, passenger text and leg details under their
   * headings.
   */
  private static final String INDENT = "         ";

  /**
   * Formats itinerary flight details to String.
   */
  public void appendFlightDetails(
      StringBuilder buffer, Parameters parameters, Result solutionListResult, ResultPb.Solution solution) {

    // The counter only decides whether a divider goes before a slice: the first slice gets none
    // and each later one gets a blank line plus DIVIDER, so N slices give N-1 dividers.
    int sliceNumber = 0;
    for (ResultPb.Slice slice : ResultProtoUtils.slices(solutionListResult, solution)) {
      // SliceInfo pairs the slice with the result and the requested cabin; appendSlice reads the
      // slice's legs and connections from it.
      SliceInfo info = new SliceInfo(solutionListResult, parameters.getCabin(), slice);
      if (sliceNumber > 0) {
        buffer.append("\n");
        buffer.append(DIVIDER).append("\n");
      }

      appendSlice(
          buffer, info, solutionListResult.getAircrafts(), solutionListResult.getCarriers());
      sliceNumber++;
    }
  }

  /**
   * Unlike the pricing footer, this always writes the heading and one indented passenger line,
   * even for a single passenger.
   */
  public void appendPassengers(StringBuilder buffer, Parameters parameters) {
    buffer.append("\n");
    buffer.append(DIVIDER).append("\n");
    buffer.append("Passengers").append("\n");
    buffer.append(INDENT).append(passengerTypes.toString(parameters.getPassengers())).append("\n");
  }

  /**
   * Prints one cost-per-passenger line for each pricing, each followed by the passenger types it
   * covers, then the solution's display total; that total is read from the solution, not summed
   * from the pricings.
   */
  public void appendPricingSummary(
      StringBuilder buffer, Solution solution, SolutionDetails details) {

    buffer.append("\n");
    buffer.append(DIVIDER).append("\n");
    buffer.append("Pricing Summary").append("\n");

    for (Pricing pricing : details.getPricingList()) {
      buffer.append("\n");

      Money price = ResultProtoUtils.protoToMoney(pricing.getDisplayPrice());
      buffer.append("Cost per passenger: ").append(CURRENCY_FORMAT.format(price)).append("\n");
      buffer.append(INDENT).append("for ")
          .append(passengerTypes.toString(FareDetailsPresenter.getPassengers(pricing))).append("\n");
    }

    Money total = ResultProtoUtils.protoToMoney(solution.getDisplayTotal());
    buffer.append("\n");
    buffer.append("Total airfare and taxes: ").append(CURRENCY_FORMAT.format(total)).append("\n");
  }

  /**
   * Formats pricing details to String.
   */
  public void appendPricingDetails(
      StringBuilder buffer, Result solutionResult, Solution solution, SolutionDetails details) {

    buffer.append("\n");
    buffer.append(DIVIDER).append("\n");
    buffer.append("Pricing Details").append("\n");

    // Legs keyed by hash, so that booking infos, which name legs only by their hash strings, can
    // be turned back into airport pairs.
    Map<String, Leg> legs = FareDetailsPresenter.mapLegs(solutionResult, solution);

    // Subtotals only appear when there is more than one pricing; with a single pricing its footer
    // is labelled Total and no grand total is added at the end.
    boolean appendSubtotals = details.getPricingList().size() > 1;

    for (Pricing pricing : details.getPricingList()) {
      // Booking infos are grouped by fare hash code, so infos whose fares hash alike share one
      // group, and the fare kept for that group is the last one seen. The linked multimap keeps
      // groups in first-seen order, which fixes the Fare 1, Fare 2 numbering.
      Map<Integer, Fare> fares = Maps.newHashMap();
      ListMultimap<Integer, BookingInfo> bookingInfosByFare =
          createListMultiLinkedHashMap();
      for (BookingInfo bi : pricing.getBookingInfoList()) {
        Fare fare = bi.getFare();
        int hashCode = FareDetailsPresenter.fareHashCode(fare);
        bookingInfosByFare.put(hashCode, bi);
        fares.put(hashCode, fare);
      }

      // Keys of the taxes already printed under some fare; passed to combineTaxes together with
      // the pricing-level tax list.
      Set<String> taxKeys = Sets.newHashSet();

      int fareNumber = 1;
      for (Integer fareHashCode : bookingInfosByFare.keySet()) {
        Fare fare = fares.get(fareHashCode);
        List<BookingInfo> bis = bookingInfosByFare.get(fareHashCode);
        appendFareDetails(buffer, legs, fare, fareNumber, bis);
        fareNumber++;

        // Track which taxes have already been shown to the user
        for (FareTax tax : fare.getFareTaxList()) {
          taxKeys.add(tax.getKey());
        }
      }

      ListMultimap<String, FareTax> combinedTaxes =
          FareDetailsPresenter.combineTaxes(pricing.getFareTaxList(), taxKeys);
      // The separating blank line is written only when there are combined taxes to print.
      if (combinedTaxes.size() > 0) {
        buffer.append("\n");
      }

      // Tax groups print in ascending key order, and each line sums the group's display prices.
      // For example, entries of 5.00 and 7.50 under one key print once as 12.50, labelled with the
      // first entry's name and code.
      List<String> keys = Lists.newArrayList(combinedTaxes.keySet());
      Collections.sort(keys);

      for (String key : keys) {
        List<FareTax> list = combinedTaxes.get(key);
        Money sum = Money.ZERO;
        for (FareTax tax : list) {
          sum = sum.plus(ResultProtoUtils.protoToMoney(tax.getDisplayPrice()));
        }
        appendTax(buffer, list.get(0), sum);
      }

      // Each pricing closes with its footer, then its notes, then its fare construction lines, in
      // that order.
      appendPricingFooter(buffer, pricing, appendSubtotals);
      appendFareNotes(buffer, pricing);
      appendFareCalc(buffer, pricing);
    }

    if (appendSubtotals) {
      Money total = ResultProtoUtils.protoToMoney(solution.getDisplayTotal());
      buffer.append("\nTotal: ").append(CURRENCY_FORMAT.format(total)).append("\n");
    }
  }

  /**
   * Footer for one pricing. The per-passenger line appears only for more than one passenger. The
   * subtotal is the per-passenger price times the passenger total, e.g. 250.00 for 3 passengers
   * prints 750.00.
   */
  private void appendPricingFooter(StringBuilder buffer, Pricing pricing, boolean appendSubtotals) {
    Money price = ResultProtoUtils.protoToMoney(pricing.getDisplayPrice());
    Passengers passengers = FareDetailsPresenter.getPassengers(pricing);

    buffer.append("\n");
    if (passengers.getTotal() > 1) {
      buffer.append("Cost per passenger: ").append(CURRENCY_FORMAT.format(price)).append("\n");
      buffer.append(INDENT).append("for ").append(passengerTypes.toString(passengers)).append("\n");
      buffer.append("\n");
    }

    buffer.append(appendSubtotals ? "Subtotal: " : "Total: ");
    Money totalForThisPricing = price.times(passengers.getTotal());
    buffer.append(CURRENCY_FORMAT.format(totalForThisPricing)).append("\n");
  }

  private void appendFareNotes(StringBuilder buffer, Pricing pricing) {
    if (pricing.getNoteCount() > 0) {
      buffer.append("\n");

      for (Note note : pricing.getNoteList()) {
        buffer.append(" \u2022 ").append(note.getText()).append("\n");
      }
    }
  }

  /**
   * The fare construction heading is always printed, even when the pricing has no fare calc lines.
   */
  private void appendFareCalc(StringBuilder buffer, Pricing pricing) {
    buffer.append("\n");
    buffer.append("Fare construction (can be useful to travel agents)\n");
    for (String fareCalc : pricing.getFareCalcList()) {
      buffer.append(fareCalc).append("\n");
    }
  }

  private void appendFareDetails(
      StringBuilder buffer, Map<String, Leg> legs, Fare fare, int fareNumber,
      List<ResultPb.BookingInfo> bis) {
    Money farePrice = ResultProtoUtils.protoToMoney(fare.getDisplayAdjustedPrice());

    buffer.append("\n");
    buffer.append("Fare ").append(fareNumber).append(": ").append(CURRENCY_FORMAT.format(farePrice))
        .append("\n");

    buffer.append("Carrier ").append(fare.getCarrier()).append(" ").append(fare.getCode()).append(" ");
    buffer.append(FareDetailsPresenter.getFareMarketText(fare));
    buffer.append("\n");
    buffer.append(FareDetailsPresenter.createPassengerTypeSummaryText(fare)).append("\n");

    buffer.append(fare.getTag()).append(" fare").append("\n");

    // A booking code heading is printed only when the code differs from the previous booking
    // info's code. So consecutive infos with code Y share one heading, while the sequence Y, Q, Y
    // prints three headings.
    String lastBookingCode = null;
    for (BookingInfo bookingInfo : bis) {
      if (lastBookingCode == null
          || !lastBookingCode.equals(bookingInfo.getBookingCode())) {
        buffer.append("Booking code " + bookingInfo.getBookingCode() + " covers:\n");
      }

      appendBookingInfo(buffer, legs, bookingInfo);

      lastBookingCode = bookingInfo.getBookingCode();
    }

    // Fare taxes are split by whether they name a leg. Leg taxes are grouped per leg hash in
    // first-seen order and printed before taxes with no leg, each at its own amount because the
    // total passed is null.
    List<FareTax> noLegTaxes = Lists.newArrayList();
    ListMultimap<String, FareTax> legTaxes = createListMultiLinkedHashMap();
    for (FareTax tax : fare.getFareTaxList()) {
      if (tax.hasLegHash()) {
        legTaxes.put(tax.getLegHash(), tax);
      } else {
        noLegTaxes.add(tax);
      }
    }

    // First, show any taxes that apply to a leg
    for (String legHash : legTaxes.keySet()) {
      for (FareTax tax : legTaxes.get(legHash)) {
        appendTax(buffer, tax, null);
      }
    }

    for (FareTax tax : noLegTaxes) {
      appendTax(buffer, tax, null);
    }
  }

  /**
   * Builds a list multimap whose keys iterate in insertion order, because a LinkedHashMap backs
   * it, and whose values for each key are ArrayLists kept in put order. It is used wherever
   * grouped output must follow input order, and it holds no state of this class.
   */
  public static <K, V> ListMultimap<K, V> createListMultiLinkedHashMap() {
    Supplier<List<V>> supplier = new Supplier<List<V>>() {
      @Override
      public List<V> get() {
        return new ArrayList<V>();
      }
    };

    Map<K, Collection<V>> factory = Maps.newLinkedHashMap();
    ListMultimap<K, V> multiMap = Multimaps.newListMultimap(factory, supplier);

    return multiMap;
  }

  /**
   * A null total means the tax's own display price is used; otherwise the given sum is printed.
   * Zero amounts are skipped entirely, and a tax without a name is labelled Tax or surcharge.
   */
  private void appendTax(StringBuilder buffer, FareTax tax, Money total) {
    String name = tax.hasName() ? tax.getName() : "Tax or surcharge";
    Money money = total != null ? total : ResultProtoUtils.protoToMoney(tax.getDisplayPrice());
    if (!money.isZero()) {
      buffer.append(name).append(" (").append(tax.getCode()).append("): ")
          .append(CURRENCY_FORMAT.format(money)).append("\n");
    }
  }

  private void appendBookingInfo(
      StringBuilder buffer, Map<String, Leg> legs, BookingInfo bookingInfo) {
    // Each leg hash prints as origin-destination under the current booking code heading; hashes
    // absent from the legs map are skipped.
    for (String hash : bookingInfo.getLegHashList()) {
      ResultPb.Leg leg = legs.get(hash);
      if (leg != null) {
        buffer.append(INDENT).append(leg.getOrigin()).append("-").append(leg.getDestination());
        buffer.append("\n");
      }
    }
  }

  private void appendSlice(StringBuilder buffer, SliceInfo sliceInfo,
      Map<String, Aircraft> aircrafts, Map<String, Carrier> carriers) {
    Slice slice = sliceInfo.getSlice();

    appendSliceHeader(buffer, slice);

    ResultPb.Connection connection;
    // Connections are consumed one per leg, so the connection after leg i prints right after it.
    // Once the connections run out, later legs get none, as the last leg does when there is one
    // connection fewer than legs.
    Iterator<ResultPb.Connection> connections = sliceInfo.getConnections().iterator();

    // A single leg counts as nonstop, which drops the blank lines and indentation that appendLeg
    // otherwise uses to set apart the legs of a multi-leg slice.
    boolean nonstop = Iterables.size(sliceInfo.getLegs()) == 1;

    for (ResultPb.Leg leg : sliceInfo.getLegs()) {
      appendLeg(buffer, sliceInfo, leg, aircrafts, carriers, nonstop);

      if (connections.hasNext()) {
        connection = connections.next();
        appendConnection(buffer, connection, leg);
      }
    }
  }

  private void appendSliceHeader(StringBuilder buffer, Slice slice) {
    DateTime when = ResultProtoUtils.protoToDateTime(slice.getDeparture());
    buffer.append(DateTimeFormats.DAY_OF_WEEK_SHORT_DATE.print(when)).append("\n");

    String origin = slice.getOrigin();
    String destination = slice.getDestination();

    // The heading reads as city (code) to city (code), with the city names taken from Places.
    buffer.append(places.airport2shortCity(origin) + " (" + origin + ")"
        + " to " + places.airport2shortCity(destination) + " (" + destination + ")")
        .append("\n");
  }

  private void appendLeg(StringBuilder buffer, SliceInfo sliceInfo,
      Leg leg, Map<String, Aircraft> aircrafts, Map<String, Carrier> carriers,
      boolean nonstop) {
    if (!nonstop) {
      buffer.append("\n");
    }

    Slice slice = sliceInfo.getSlice();

    DateTime legDeparture = ResultProtoUtils.protoToDateTime(leg.getDeparture());
    DateTime legArrival = ResultProtoUtils.protoToDateTime(leg.getArrival());

    // The leg's own airport pair is printed only when it differs from the slice's endpoints, so a
    // nonstop leg does not repeat the route already shown in the header.
    if (!leg.getOrigin().equals(slice.getOrigin())
        || !leg.getDestination().equals(slice.getDestination())) {
      buffer.append(INDENT)
          .append(parameterSummarizer.airportPairText(leg.getOrigin(), leg.getDestination()))
          .append("\n");
    }

    if (!nonstop) {
      buffer.append(INDENT);
    }

    buffer.append(String.format("%s%s - %s%s",
        DateFormatters.LOCAL_TIME.print(legDeparture),
        DateFormatters.amPm(legDeparture),
        DateFormatters.LOCAL_TIME.print(legArrival),
        DateFormatters.amPm(legArrival)));

    // The arrival date is added when the day of month differs. For example, departing at 11:00 PM
    // on the 5th and arriving at 1:30 AM on the 6th appends the arrival's short date.
    if (legDeparture.getDayOfMonth() != legArrival.getDayOfMonth()) {
      buffer.append(" (").append(DateFormatters.SHORT_DATE.print(legArrival)).append(")");
    }

    // PeriodType.time() has no days field, so long legs fold days into hours: a leg of 26 hours 5
    // minutes prints 26h 5m rather than 2h 5m.
    Period legTravelTime =
        new Period(legDeparture, legArrival).withPeriodType(PeriodType.time());

    buffer.append(" \u2022 ").append(String.format(
        "%dh %dm", legTravelTime.getHours(), legTravelTime.getMinutes())).append("\n");

    // The flight string is read as a two-character carrier code followed by digits, so XY123 gives
    // carrier XY and flight number 123. parseInt throws NumberFormatException if the remainder is
    // not a plain integer.
    String carrierCode = leg.getFlight().substring(0, 2);
    Carrier carrier = carriers.get(carrierCode);

    Aircraft aircraft = aircrafts.get(leg.getAircraft());

    int flightNumber = Integer.parseInt(leg.getFlight().substring(2));

    if (!nonstop) {
      buffer.append(INDENT);
    }
    buffer.append(String.format("%s flight %d \u2022 %s", carrier.getShortName(),
        flightNumber, aircraft.getShortName()))
        .append("\n");

    // Disclosure text, when present, is printed as is. Otherwise the operating airline code is
    // looked up among the carriers, and the Operated by line is printed only if that carrier is
    // found.
    if (leg.hasOperationalDisclosure()) {
      OperationalDisclosure disclosure = leg.getOperationalDisclosure();
      if (disclosure.hasText()) {
        if (!nonstop) {
          buffer.append(INDENT);
        }

        buffer.append(disclosure.getText())
            .append("\n");
      } else {
        Carrier operatingCarrier = carriers.get(disclosure.getAirlineCode());
        if (operatingCarrier != null) {
          if (!nonstop) {
            buffer.append(INDENT);
          }

          buffer.append("Operated by " + operatingCarrier.getShortName())
              .append("\n");
        }
      }
    }

    // Amenities from meal codes and from amenity strings are merged into one set, so duplicates
    // collapse, and strings Amenity.parse cannot map are dropped. Set order is not fixed, so the
    // listed order may vary.
    Set<Amenity> legAmenities = Sets.newHashSet();
    if (leg.getMealCodeCount() > 0) {
      legAmenities.addAll(Amenity.fromMealCodes(leg.getMealCodeList()));
    }
    for (String amenity : leg.getAmenityList()) {
      Amenity amenityType = Amenity.parse(amenity);
      if (amenityType != null) {
        legAmenities.add(amenityType);
      }
    }

    // Maps the proto cabin to the common Cabin by constant name; Enum.valueOf throws
    // IllegalArgumentException if no constant of the same name exists.
    Cabin cabinValue =
        Cabin.valueOf(leg.getCabin().name());

    if (!nonstop) {
      buffer.append(INDENT);
    }
    buffer.append(cabinValue.displayName());

    // Only amenities with an app-side counterpart are listed, and the bullet separator appears
    // only when at least one remains.
    List<String> appAmenities = Lists.newArrayList();
    for (Amenity amenity : legAmenities) {
      com.evvitra.android.airshop.Amenity appAmenity =
          com.evvitra.android.airshop.Amenity.fromBoombox(amenity);
      if (appAmenity != null) {
        appAmenities.add(appAmenity.toString());
      }
    }

    if (!appAmenities.isEmpty()) {
      buffer.append(" \u2022 ");
    }

    Joiner.on(", ").appendTo(buffer, appAmenities);

    buffer.append("\n");
  }

  private void appendConnection(
      StringBuilder buffer, ResultPb.Connection connection, Leg incomingLeg) {
    buffer.append("\n");
    buffer.append(INDENT).append("Layover in "
        + places.airport2shortCity(incomingLeg.getDestination()));

    // The duration is treated as minutes and split into hours and minutes, e.g. 135 prints 2h 15m.
    int duration = connection.getDuration();
    buffer.append(" \u2022 ").append(duration / 60).append("h ").append(duration % 60).append("m");

    // Overnight is detected by comparing the warning strings against the enum constant's name.
    if (connection.getWarningList().contains(Connection.Warning.overnight.name())) {
      buffer.append(" (Overnight)");
    }

    buffer.append("\n");
  }
}
