// Stand-in for the flight-search service's own data: the schedule and fare table of
// stubs/flightsearch/schedule.txt, the search for the flights of a slice, and their prices.
package stubs.flightsearch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

final class Schedule {
  /** Cabins by number, as the app numbers them: COACH=1 .. FIRST=4. */
  static final List<String> CABINS =
      Arrays.asList("", "COACH", "PREMIUM_COACH", "BUSINESS", "FIRST");
  private static final List<String> WEEKDAYS =
      Arrays.asList("", "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN");
  private static final int MIN_CONNECTION = 45;
  private static final int MAX_CONNECTION = 10 * 60;
  /** Cheapest slices kept per date, airline and stop count; cheapest partial trips per group. */
  private static final int SLICES_PER_GROUP = 4;
  private static final int TRIPS_PER_GROUP = 12;

  static final class Airport {
    String code, city, name;
    double latitude, longitude;
    DateTimeZone zone;
    final List<Flight> departures = new ArrayList<>();
  }

  static final class Flight {
    String carrier, aircraft;
    int number, miles, minutes;
    Airport from, to;
    LocalTime time;
  }

  /** A flight on one day, in one cabin. */
  static final class Leg {
    final Flight flight;
    final DateTime departure, arrival;
    final int cabin;

    Leg(Flight flight, DateTime departure, int cabin) {
      this.flight = flight;
      this.departure = departure;
      this.arrival = departure.plusMinutes(flight.minutes).withZone(flight.to.zone);
      this.cabin = cabin;
    }

    String hash() {
      return flight.carrier + flight.number + departure.toString("-yyyyMMdd");
    }
  }

  /** The legs of one slice flown in a row by one airline, priced by one fare. */
  static final class Fare {
    final List<Leg> legs;
    double usd;
    String code;

    Fare(List<Leg> legs) {
      this.legs = legs;
    }
  }

  /** One way of flying a slice. */
  static final class Option {
    final List<Leg> legs;
    final List<Fare> fares;
    final String carrier;
    final double usd;

    Option(List<Leg> legs, List<Fare> fares) {
      this.legs = legs;
      this.fares = fares;
      String carrier = legs.get(0).flight.carrier;
      double usd = 0;
      for (Fare fare : fares) {
        usd += fare.usd;
        carrier = fare.legs.get(0).flight.carrier.equals(carrier) ? carrier : "*";
      }
      this.carrier = carrier;
      this.usd = usd;
    }

    DateTime departure() {
      return legs.get(0).departure;
    }

    DateTime arrival() {
      return legs.get(legs.size() - 1).arrival;
    }
  }

  /** What a search asks for, read from its "inputs". */
  static final class Query {
    int cabin, maxStops;
    boolean multiCarrier;
    String currency;
    final Map<String, Integer> passengers = new LinkedHashMap<>();
    final List<SliceQuery> slices = new ArrayList<>();
    /** Slice options already found, by slice and date. */
    final Map<String, List<Option>> found = new HashMap<>();
  }

  static final class SliceQuery {
    List<Airport> origins, destinations;
    LocalDate date;
    int daysBefore, daysAfter;
    LocalTime earliest = LocalTime.MIDNIGHT, latest = new LocalTime(23, 59);
    boolean arrival;
  }

  /** The price of a trip for each type of passenger, in the display currency. */
  static final class Quote {
    final List<Fare> fares = new ArrayList<>();
    final List<PassengerPrice> passengers = new ArrayList<>();
    long total;
  }

  static final class PassengerPrice {
    String type;
    int count;
    long[] fares, taxes;
    long each;
  }

  static final class Tax {
    String code, name;
    double percent, perLeg;
  }

  final Map<String, Airport> airports = new LinkedHashMap<>();
  final Map<String, String[]> cities = new LinkedHashMap<>();
  final Map<String, String> carriers = new LinkedHashMap<>();
  final Map<String, String> aircraft = new LinkedHashMap<>();
  final Map<String, String[]> passengerTypes = new LinkedHashMap<>();
  final Map<String, Double> currencies = new LinkedHashMap<>();
  final List<Tax> taxes = new ArrayList<>();
  final String[] bookingCodes = new String[5];
  private final Map<String, Double> carrierFactors = new HashMap<>();
  private final Map<String, List<String>> aircraftCabins = new HashMap<>();
  private final Map<String, Double> fareTable = new HashMap<>();
  private final double[] weekdays = new double[8];
  private final double[] cabinFactors = new double[5];

  Schedule(Path file) throws IOException {
    Map<String, Integer> numbers = new HashMap<>();
    String section = "";
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      if (line.startsWith("[")) {
        section = line.substring(1, line.indexOf(']'));
        continue;
      }
      String[] f = line.split("\\|", -1);
      for (int i = 0; i < f.length; i++) {
        f[i] = f[i].trim();
      }
      switch (section) {
        case "airports":
          Airport airport = new Airport();
          airport.code = f[0];
          airport.city = f[1];
          airport.name = f[2];
          airport.latitude = Double.parseDouble(f[3]);
          airport.longitude = Double.parseDouble(f[4]);
          airport.zone = DateTimeZone.forID(f[5]);
          airports.put(f[0], airport);
          break;
        case "cities":
          cities.put(f[0], new String[] {f[1], f[2]});
          break;
        case "carriers":
          carriers.put(f[0], f[1]);
          carrierFactors.put(f[0], Double.parseDouble(f[2]));
          break;
        case "aircraft":
          aircraft.put(f[0], f[1]);
          aircraftCabins.put(f[0], Arrays.asList(f[2].split("\\s+")));
          break;
        case "flights":
          for (String time : f[4].split("\\s+")) {
            for (int way = 0; way < 2; way++) {
              Flight flight = new Flight();
              flight.carrier = f[0];
              flight.from = airports.get(f[1 + way]);
              flight.to = airports.get(f[2 - way]);
              flight.aircraft = f[3];
              flight.time = LocalTime.parse(time);
              flight.miles = miles(flight.from, flight.to);
              flight.minutes = (30 + flight.miles * 60 / 500 + 2) / 5 * 5;
              flight.number = numbers.merge(f[0], 1, Integer::sum) + 99;
              flight.from.departures.add(flight);
            }
          }
          break;
        case "fares":
          fareTable.put(f[0], Double.parseDouble(f[1]));
          break;
        case "weekdays":
          weekdays[WEEKDAYS.indexOf(f[0])] = Double.parseDouble(f[1]);
          break;
        case "cabins":
          cabinFactors[CABINS.indexOf(f[0])] = Double.parseDouble(f[1]);
          bookingCodes[CABINS.indexOf(f[0])] = f[2];
          break;
        case "passengers":
          passengerTypes.put(f[0], new String[] {f[1], f[2]});
          break;
        case "taxes":
          Tax tax = new Tax();
          tax.code = f[0];
          tax.name = f[1];
          tax.percent = Double.parseDouble(f[2]);
          tax.perLeg = Double.parseDouble(f[3]);
          taxes.add(tax);
          break;
        case "currencies":
          currencies.put(f[0], Double.parseDouble(f[1]));
          break;
        default:
          throw new IOException("Unknown section [" + section + "] in " + file);
      }
    }
  }

  /** Great-circle distance in statute miles. */
  static int miles(Airport a, Airport b) {
    double lat1 = Math.toRadians(a.latitude), lat2 = Math.toRadians(b.latitude);
    double dLat = lat2 - lat1, dLon = Math.toRadians(b.longitude - a.longitude);
    double h = Math.pow(Math.sin(dLat / 2), 2)
        + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
    return (int) Math.round(2 * 3959 * Math.asin(Math.sqrt(h)));
  }

  /** The cabin sold on the aircraft: the wanted one, or the next one below that it offers. */
  int cabinOn(String aircraftCode, int wanted) {
    int cabin = wanted;
    while (cabin > 1 && !aircraftCabins.get(aircraftCode).contains(CABINS.get(cabin))) {
      cabin--;
    }
    return cabin;
  }

  /** The slice's options on one date: its cheapest for each airline and stop count. */
  List<Option> options(Query query, int slice, LocalDate date) {
    String key = slice + "@" + date;
    List<Option> options = query.found.get(key);
    if (options == null) {
      SliceQuery sq = query.slices.get(slice);
      List<List<Leg>> routes = new ArrayList<>();
      for (Airport origin : sq.origins) {
        for (Airport destination : sq.destinations) {
          if (origin != destination) {
            extend(query, sq, date, origin, destination, new ArrayList<Leg>(), routes);
          }
        }
      }
      Map<String, List<Option>> groups = new LinkedHashMap<>();
      for (List<Leg> legs : routes) {
        Option option = new Option(legs, fares(legs));
        groups.computeIfAbsent(option.carrier + (legs.size() - 1), k -> new ArrayList<>())
            .add(option);
      }
      options = new ArrayList<>();
      for (List<Option> group : groups.values()) {
        group.sort(Comparator.comparingDouble((Option o) -> o.usd)
            .thenComparingLong(o -> o.arrival().getMillis() - o.departure().getMillis()));
        options.addAll(group.subList(0, Math.min(SLICES_PER_GROUP, group.size())));
      }
      query.found.put(key, options);
    }
    return options;
  }

  /** Adds to routes every way from the end of legs to destination within the stop limit. */
  private void extend(Query query, SliceQuery sq, LocalDate date, Airport at, Airport destination,
      List<Leg> legs, List<List<Leg>> routes) {
    Airport origin = legs.isEmpty() ? at : legs.get(0).flight.from;
    int flown = 0;
    for (Leg leg : legs) {
      flown += leg.flight.miles;
    }
    Leg last = legs.isEmpty() ? null : legs.get(legs.size() - 1);
    for (Flight flight : at.departures) {
      boolean visited = flight.to == origin;
      for (Leg leg : legs) {
        visited |= leg.flight.to == flight.to;
      }
      boolean otherCarrier = last != null && !flight.carrier.equals(last.flight.carrier);
      if (visited || !query.multiCarrier && otherCarrier
          || flown + flight.miles + miles(flight.to, destination)
              > 1.8 * miles(origin, destination) + 600) {
        continue;
      }
      LocalDate day = last == null ? date : last.arrival.toLocalDate();
      for (int next = 0; next < (last == null ? 1 : 2); next++) {
        DateTime departure = day.plusDays(next).toLocalDateTime(flight.time).toDateTime(at.zone);
        if (last == null ? !sq.arrival && !within(sq, departure)
            : departure.isBefore(last.arrival.plusMinutes(MIN_CONNECTION))
                || departure.isAfter(last.arrival.plusMinutes(MAX_CONNECTION))) {
          continue;
        }
        List<Leg> route = new ArrayList<>(legs);
        route.add(new Leg(flight, departure, cabinOn(flight.aircraft, query.cabin)));
        if (flight.to == destination) {
          if (!sq.arrival || within(sq, route.get(route.size() - 1).arrival)) {
            routes.add(route);
          }
        } else if (route.size() <= query.maxStops) {
          extend(query, sq, date, flight.to, destination, route, routes);
        }
      }
    }
  }

  private static boolean within(SliceQuery sq, DateTime time) {
    LocalTime local = time.toLocalTime();
    return !local.isBefore(sq.earliest) && !local.isAfter(sq.latest);
  }

  /** Splits the legs of a slice into fares, one for each run of legs on one airline. */
  List<Fare> fares(List<Leg> legs) {
    List<Fare> fares = new ArrayList<>();
    int start = 0;
    for (int i = 1; i <= legs.size(); i++) {
      if (i == legs.size()
          || !legs.get(i).flight.carrier.equals(legs.get(start).flight.carrier)) {
        Fare fare = new Fare(legs.subList(start, i));
        Leg first = fare.legs.get(0);
        int cabin = 4;
        for (Leg leg : fare.legs) {
          cabin = Math.min(cabin, leg.cabin);
        }
        int miles = miles(first.flight.from, fare.legs.get(fare.legs.size() - 1).flight.to);
        double weekday = weekdays[first.departure.getDayOfWeek()];
        double usd = (fareTable.get("base")
            + Math.min(miles, 1000) * fareTable.get("rate for the first 1000 mi")
            + Math.max(miles - 1000, 0) * fareTable.get("rate beyond 1000 mi"))
            * cabinFactors[cabin] * carrierFactors.get(first.flight.carrier) * weekday
            * (fare.legs.size() > 1 ? 1 - fareTable.get("connection discount") : 1);
        fare.usd = Math.round(usd * 100) / 100.0;
        fare.code = bookingCodes[cabin] + (weekday > 1 ? "H" : "L")
            + (fare.legs.size() == 1 ? "NS" : "CX") + first.flight.carrier;
        fares.add(fare);
        start = i;
      }
    }
    return fares;
  }

  /**
   * Joins the options of each slice into trips, slice after slice, keeping the cheapest of each
   * airline, stop count and first and last dates.
   */
  static List<Option[]> trips(List<List<Option>> slices, boolean multiCarrier) {
    List<Option[]> trips = new ArrayList<>();
    trips.add(new Option[0]);
    for (List<Option> options : slices) {
      Map<String, List<Option[]>> groups = new LinkedHashMap<>();
      for (Option[] trip : trips) {
        for (Option option : options) {
          if (trip.length > 0
              && option.departure().isBefore(trip[trip.length - 1].arrival().plusHours(1))) {
            continue;
          }
          Option[] longer = Arrays.copyOf(trip, trip.length + 1);
          longer[trip.length] = option;
          if (multiCarrier || !carrier(longer).equals("*")) {
            groups.computeIfAbsent(carrier(longer) + stops(longer)
                + longer[0].departure().toLocalDate() + option.departure().toLocalDate(),
                k -> new ArrayList<>()).add(longer);
          }
        }
      }
      trips = new ArrayList<>();
      for (List<Option[]> group : groups.values()) {
        group.sort(Comparator.comparingDouble(Schedule::usd));
        trips.addAll(group.subList(0, Math.min(TRIPS_PER_GROUP, group.size())));
      }
    }
    return trips;
  }

  private static double usd(Option[] trip) {
    double usd = 0;
    for (Option option : trip) {
      usd += option.usd;
    }
    return usd;
  }

  /** The one airline of the whole trip, or "*" for several. */
  static String carrier(Option[] trip) {
    String carrier = trip[0].carrier;
    for (Option option : trip) {
      carrier = option.carrier.equals(carrier) ? carrier : "*";
    }
    return carrier;
  }

  static int stops(Option[] trip) {
    int stops = 0;
    for (Option option : trip) {
      stops = Math.max(stops, option.legs.size() - 1);
    }
    return stops;
  }

  /** Prices a trip for the query's passengers, in its currency. */
  Quote quote(Option[] trip, Query query) {
    Quote quote = new Quote();
    int legs = 0;
    for (Option option : trip) {
      quote.fares.addAll(option.fares);
      legs += option.legs.size();
    }
    double rate = currencies.get(query.currency);
    for (Map.Entry<String, Integer> type : query.passengers.entrySet()) {
      if (type.getValue() == 0) {
        continue;
      }
      PassengerPrice price = new PassengerPrice();
      price.type = type.getKey();
      price.count = type.getValue();
      price.fares = new long[quote.fares.size()];
      price.taxes = new long[taxes.size()];
      double factor = Double.parseDouble(passengerTypes.get(price.type)[1]);
      long fares = 0;
      for (int i = 0; i < price.fares.length; i++) {
        price.fares[i] = Math.round(quote.fares.get(i).usd * rate * factor * 100);
        fares += price.fares[i];
      }
      price.each = fares;
      for (int i = 0; i < price.taxes.length; i++) {
        Tax tax = taxes.get(i);
        price.taxes[i] = Math.round(fares * tax.percent / 100)
            + legs * Math.round(tax.perLeg * rate * 100);
        price.each += price.taxes[i];
      }
      quote.passengers.add(price);
      quote.total += price.each * price.count;
    }
    return quote;
  }
}
