// Stand-in for the flight-search JSON service that JsonHttpBoomboxClient posts to (BaseModule's
// bbx.url), and for the airline-logo server that DiskLruCacheLoader reads. It listens on
// 127.0.0.1, computes each answer from the request and stubs/flightsearch/schedule.txt, and keeps
// each session's searches in memory. Run it from the project root:
//   java stubs.flightsearch.FlightSearchServer [port]     (prints the port it listens on)
package stubs.flightsearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import stubs.flightsearch.Schedule.Airport;
import stubs.flightsearch.Schedule.Fare;
import stubs.flightsearch.Schedule.Flight;
import stubs.flightsearch.Schedule.Leg;
import stubs.flightsearch.Schedule.Option;
import stubs.flightsearch.Schedule.PassengerPrice;
import stubs.flightsearch.Schedule.Query;
import stubs.flightsearch.Schedule.SliceQuery;

public final class FlightSearchServer {
  private static final Path DATA = Paths.get("stubs/flightsearch/schedule.txt");
  private static final Pattern LOGO =
      Pattern.compile(".*/flights/airline_logos/(\\d+)px/(\\w+)\\.png");
  private static final DateTimeFormatter TIME =
      DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mmZZ").withOffsetParsed();
  private static final DateTimeFormatter DAY =
      DateTimeFormat.forPattern("MMM d").withLocale(Locale.US);
  /** Logo colours, by the airline's place in the data file. */
  private static final int[] COLOURS = {0xC62828, 0x1565C0, 0x6A1B9A, 0xD84315, 0x283593, 0x00838F,
      0xF9A825, 0x0277BD, 0xAD1457, 0x2E7D32, 0x4E342E, 0xEF6C00};

  private final ObjectMapper mapper = new ObjectMapper();
  private final JsonNodeFactory nodes = JsonNodeFactory.instance;
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final AtomicInteger ids = new AtomicInteger();
  private final Schedule schedule;
  private final HttpServer http;

  /** A schedule search's inputs, and the solution sets found in its session. */
  private static final class Session {
    final String id;
    final JsonNode inputs;
    final Map<String, SolutionSet> sets = new ConcurrentHashMap<>();

    Session(String id, JsonNode inputs) {
      this.id = id;
      this.inputs = inputs;
    }
  }

  private static final class SolutionSet {
    final Query query;
    final List<Solution> solutions;

    SolutionSet(Query query, List<Solution> solutions) {
      this.query = query;
      this.solutions = solutions;
    }
  }

  private static final class Solution {
    String id, carrier;
    Option[] trip;
    Schedule.Quote quote;
    int stops, minCabin;

    LocalDate firstDate() {
      return trip[0].departure().toLocalDate();
    }
  }

  /** An answer of the form result.error {type, message, code}. */
  private static final class RequestError extends Exception {
    final String type, code;

    RequestError(String type, String code, String message) {
      super(message);
      this.type = type;
      this.code = code;
    }
  }

  private FlightSearchServer(int port, Schedule schedule) throws IOException {
    this.schedule = schedule;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::serve);
    http.start();
  }

  public static FlightSearchServer start(int port) throws IOException {
    return start(port, DATA);
  }

  /** Serves the schedule and fares of another data file in the same format. */
  public static FlightSearchServer start(int port, Path data) throws IOException {
    return new FlightSearchServer(port, new Schedule(data));
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  public static void main(String[] args) throws IOException {
    System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).port());
  }

  private void serve(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      Matcher logo = LOGO.matcher(path);
      if (path.endsWith("/services/json") && exchange.getRequestMethod().equals("POST")) {
        ObjectNode answer;
        try {
          answer = answer(mapper.readTree(exchange.getRequestBody()));
        } catch (IOException e) {
          answer = error(new RequestError("input", "badRequest", "Unreadable request: " + e));
        }
        byte[] body = mapper.writeValueAsBytes(answer);
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepted != null && accepted.contains("gzip")) {
          ByteArrayOutputStream zipped = new ByteArrayOutputStream();
          try (OutputStream out = new GZIPOutputStream(zipped)) {
            out.write(body);
          }
          body = zipped.toByteArray();
          exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        send(exchange, 200, "text/x-json; charset=UTF-8", body);
      } else if (logo.matches() && schedule.carriers.containsKey(logo.group(2))) {
        int colour = new ArrayList<>(schedule.carriers.keySet()).indexOf(logo.group(2));
        send(exchange, 200, "image/png",
            logo(Math.min(Integer.parseInt(logo.group(1)), 512), COLOURS[colour % COLOURS.length]));
      } else {
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
      send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
    } finally {
      exchange.close();
    }
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
  }

  private ObjectNode error(RequestError e) {
    ObjectNode root = nodes.objectNode();
    ObjectNode error = root.putObject("result").putObject("error");
    error.put("type", e.type);
    error.put("message", e.getMessage());
    error.put("code", e.code);
    return root;
  }

  /** Answers a {"search": ...} or {"summarize": ...} request with {"result": ...}. */
  private ObjectNode answer(JsonNode request) {
    try {
      boolean search = request.path("search").isObject();
      JsonNode body = search ? request.path("search") : request.path("summarize");
      if (!body.isObject()) {
        throw new RequestError("input", "badRequest", "Expected a search or a summarize request");
      }
      ObjectNode root = nodes.objectNode();
      answer(root.putObject("result"), search ? body.path("name").asText() : "summarize", body);
      return root;
    } catch (RequestError e) {
      return error(e);
    } catch (IllegalArgumentException e) {
      return error(new RequestError("input", "badRequest", e.getMessage()));
    }
  }

  private void answer(ObjectNode result, String name, JsonNode body) throws RequestError {
    JsonNode inputs = body.path("inputs");
    Session session;
    Query query;
    List<Solution> solutions;
    String set = null;
    int count = -1;
    switch (name) {
      case "schedSearch":
        query = query(inputs, true);
        session = newSession(inputs);
        solutions = solve(query);
        solutions = solutions.subList(0, Math.min(solutions.size(),
            inputs.path("numSolutions").asInt(solutions.size())));
        break;
      case "byCarrierSearch": {
        session = session(body);
        query = query(session.inputs, true);
        for (int i = 0; i < query.slices.size(); i++) {
          JsonNode slice = inputs.path("slices").path(i);
          if (slice.has("date")) {
            query.slices.get(i).date = LocalDate.parse(slice.get("date").asText());
            query.slices.get(i).daysBefore = slice.path("daysBefore").asInt(0);
            query.slices.get(i).daysAfter = slice.path("daysAfter").asInt(0);
          }
        }
        Set<String> carriers = new HashSet<>();
        for (JsonNode carrier : inputs.path("carriers")) {
          carriers.add(carrier.asText());
        }
        int each = inputs.path("numSolutions").asInt(Integer.MAX_VALUE);
        Map<String, Integer> counts = new HashMap<>();
        solutions = new ArrayList<>();
        for (Solution solution : solve(query)) {
          if ((carriers.isEmpty() || carriers.contains(solution.carrier))
              && counts.merge(solution.carrier, 1, Integer::sum) <= each) {
            solutions.add(solution);
          }
        }
        set = store(session, query, solutions);
        break;
      }
      case "summarize": {
        session = session(body);
        set = body.path("solutionSet").asText();
        SolutionSet found = solutionSet(session, set);
        query = found.query;
        solutions = found.solutions;
        break;
      }
      case "fareDetailsSearch": {
        session = session(body);
        String[] id = inputs.path("solution").asText().split("/", 2);
        SolutionSet found = solutionSet(session, id[0]);
        query = found.query;
        solutions = new ArrayList<>();
        for (Solution solution : found.solutions) {
          if (id.length > 1 && solution.id.equals(id[1])) {
            solutions.add(solution);
          }
        }
        if (solutions.isEmpty()) {
          throw new RequestError("input", "unknownSolution",
              "No solution " + inputs.path("solution"));
        }
        break;
      }
      case "calendarSearch": {
        query = query(inputs, false);
        session = newSession(inputs);
        JsonNode calendar = inputs.path("calendarParams");
        LocalDate first = date(calendar.path("firstDate"));
        int minDays = calendar.path("minDays").asInt(0);
        int maxDays = query.slices.size() == 1 ? minDays : calendar.path("maxDays").asInt(minDays);
        solutions = new ArrayList<>();
        count = 0;
        for (int day = 0; day <= calendar.path("departWindow").asInt(29); day++) {
          for (int days = minDays; days <= maxDays; days++) {
            List<Solution> cheapest = solve(dated(query, first.plusDays(day), days));
            count += cheapest.size();
            solutions.addAll(cheapest.subList(0, Math.min(1, cheapest.size())));
          }
        }
        break;
      }
      case "weekendSearch": {
        query = query(inputs, false);
        session = newSession(inputs);
        JsonNode weekend = inputs.path("weekendParams");
        LocalDate first = date(weekend.path("firstDate"));
        LocalDate friday = first.plusDays((12 - first.getDayOfWeek()) % 7);
        solutions = new ArrayList<>();
        for (int week = 0; week < weekend.path("numWeeks").asInt(1); week++) {
          solutions.addAll(solve(dated(query, friday.plusWeeks(week), 2)));
        }
        break;
      }
      case "itinRepriceSearch": {
        query = query(inputs, true);
        session = newSession(inputs);
        Option[] trip = reprice(query, inputs);
        solutions = trip == null ? new ArrayList<Solution>()
            : new ArrayList<>(Collections.singletonList(solution(trip, query)));
        set = store(session, query, solutions);
        break;
      }
      default:
        throw new RequestError("input", "badRequest", "Unknown search " + name);
    }
    solutions.sort(Comparator.comparingLong(s -> s.quote.total));
    result.put("id", "R" + ids.incrementAndGet());
    result.put("datacenter", "local");
    result.put("session", session.id);
    if (set != null) {
      result.put("solutionSet", set);
    }
    result.put("solutionCount", count < 0 ? solutions.size() : count);
    for (JsonNode summarizer : body.path("summarizers")) {
      summarize(result, summarizer.asText(), query, solutions);
    }
    if (!solutions.isEmpty()) {
      data(result.putObject("data"), solutions);
    }
  }

  private Session newSession(JsonNode inputs) {
    Session session = new Session("S" + ids.incrementAndGet(), inputs);
    sessions.put(session.id, session);
    return session;
  }

  private Session session(JsonNode body) throws RequestError {
    Session session = sessions.get(body.path("session").asText());
    if (session == null) {
      throw new RequestError("session", "unknownSession",
          "Unknown session " + body.path("session"));
    }
    return session;
  }

  private SolutionSet solutionSet(Session session, String id) throws RequestError {
    SolutionSet set = session.sets.get(id);
    if (set == null) {
      throw new RequestError("session", "unknownSession", "Unknown solution set " + id);
    }
    return set;
  }

  /** Keeps the solutions, cheapest first and numbered from 1, as a new set of the session. */
  private String store(Session session, Query query, List<Solution> solutions) {
    solutions.sort(Comparator.comparingLong(s -> s.quote.total));
    for (int i = 0; i < solutions.size(); i++) {
      solutions.get(i).id = String.valueOf(i + 1);
    }
    String id = "SS" + ids.incrementAndGet();
    session.sets.put(id, new SolutionSet(query, solutions));
    return id;
  }

  /** Reads a search's "inputs"; schedule searches need a date on every slice. */
  private Query query(JsonNode inputs, boolean dated) throws RequestError {
    Query query = new Query();
    String cabin = inputs.path("cabin").asText().replace('-', '_');
    query.cabin = Math.max(1, Schedule.CABINS.indexOf(cabin));
    query.multiCarrier = inputs.path("allowMultiCarrier").asBoolean(true);
    query.maxStops = Math.min(inputs.path("maxStopCount").asInt(99), 2);
    query.currency = inputs.path("displayCurrency").asText();
    if (!schedule.currencies.containsKey(query.currency)) {
      query.currency = "USD";
    }
    JsonNode pax = inputs.path("pax");
    int passengers = 0;
    for (Map.Entry<String, String[]> type : schedule.passengerTypes.entrySet()) {
      int n = pax.isObject() ? pax.path(type.getValue()[0]).asInt(0)
          : type.getKey().equals("ITAD") ? 1 : 0;
      query.passengers.put(type.getKey(), n);
      passengers += n;
    }
    if (passengers == 0) {
      throw new RequestError("input", "noPassengers", "No passengers");
    }
    for (JsonNode slice : inputs.path("slices")) {
      SliceQuery sq = new SliceQuery();
      sq.origins = airports(slice.path("origins"));
      sq.destinations = airports(slice.path("destinations"));
      sq.date = dated ? date(slice.path("date")) : null;
      sq.daysBefore = slice.path("daysBefore").asInt(0);
      sq.daysAfter = slice.path("daysAfter").asInt(0);
      JsonNode range = slice.path("timeRange");
      if (range.isObject()) {
        sq.earliest = LocalTime.parse(range.path("earliest").asText());
        sq.latest = LocalTime.parse(range.path("latest").asText());
        sq.arrival = range.path("isArrival").asBoolean(false);
      }
      query.slices.add(sq);
    }
    if (query.slices.isEmpty()) {
      throw new RequestError("input", "noSlices", "No slices");
    }
    return query;
  }

  private static LocalDate date(JsonNode date) throws RequestError {
    if (!date.isTextual()) {
      throw new RequestError("input", "noDate", "A date is missing");
    }
    return LocalDate.parse(date.asText());
  }

  /** The airports of airport or city codes; a code this server does not serve is an error. */
  private List<Airport> airports(JsonNode codes) throws RequestError {
    List<Airport> airports = new ArrayList<>();
    for (JsonNode code : codes) {
      int before = airports.size();
      for (Airport airport : schedule.airports.values()) {
        if (airport.code.equals(code.asText()) || airport.city.equals(code.asText())) {
          airports.add(airport);
        }
      }
      if (airports.size() == before) {
        throw new RequestError("input", "unknownAirport", "No flights serve " + code.asText());
      }
    }
    if (airports.isEmpty()) {
      throw new RequestError("input", "noAirport", "A slice has no origin or destination");
    }
    return airports;
  }

  /** Puts the first slice on the date, and the others the given days later. */
  private static Query dated(Query query, LocalDate date, int days) {
    for (SliceQuery slice : query.slices) {
      slice.date = slice == query.slices.get(0) ? date : date.plusDays(days);
      slice.daysBefore = 0;
      slice.daysAfter = 0;
    }
    return query;
  }

  /** Every trip of the query on its dates, cheapest first. */
  private List<Solution> solve(Query query) {
    List<List<Option>> slices = new ArrayList<>();
    for (int i = 0; i < query.slices.size(); i++) {
      SliceQuery slice = query.slices.get(i);
      List<Option> options = new ArrayList<>();
      for (int day = -slice.daysBefore; day <= slice.daysAfter; day++) {
        options.addAll(schedule.options(query, i, slice.date.plusDays(day)));
      }
      slices.add(options);
    }
    List<Solution> solutions = new ArrayList<>();
    for (Option[] trip : Schedule.trips(slices, query.multiCarrier)) {
      solutions.add(solution(trip, query));
    }
    solutions.sort(Comparator.comparingLong(s -> s.quote.total));
    return solutions;
  }

  private Solution solution(Option[] trip, Query query) {
    Solution solution = new Solution();
    solution.trip = trip;
    solution.carrier = Schedule.carrier(trip);
    solution.stops = Schedule.stops(trip);
    solution.quote = schedule.quote(trip, query);
    solution.minCabin = 4;
    for (Option option : trip) {
      for (Leg leg : option.legs) {
        solution.minCabin = Math.min(solution.minCabin, leg.cabin);
      }
    }
    return solution;
  }

  /** The trip of a reprice request's segment specs, or null if a flight no longer runs. */
  private Option[] reprice(Query query, JsonNode inputs) {
    Option[] trip = new Option[query.slices.size()];
    for (int i = 0; i < trip.length; i++) {
      List<Leg> legs = new ArrayList<>();
      for (JsonNode spec : inputs.path("slices").path(i).path("segmentSpecs")) {
        Airport from = schedule.airports.get(spec.path("origin").asText());
        for (Flight flight : from == null ? new ArrayList<Flight>() : from.departures) {
          if (flight.carrier.equals(spec.path("carrierCode").asText())
              && flight.number == spec.path("flightNumber").asInt()
              && flight.to.code.equals(spec.path("destination").asText())) {
            LocalDate day = TIME.parseDateTime(spec.path("departTime").asText()).toLocalDate();
            int cabin = Math.max(1,
                Schedule.CABINS.indexOf(spec.path("cabin").asText().replace('-', '_')));
            legs.add(new Leg(flight, day.toLocalDateTime(flight.time).toDateTime(from.zone),
                schedule.cabinOn(flight.aircraft, cabin)));
          }
        }
      }
      if (legs.isEmpty()) {
        return null;
      }
      trip[i] = new Option(legs, schedule.fares(legs));
    }
    return trip;
  }

  private void summarize(ObjectNode result, String name, Query query, List<Solution> solutions) {
    if (solutions.isEmpty() && !name.equals("resultSummary") && !name.equals("solutionList")) {
      return;  // Only the summary and the list are sent when nothing matches.
    }
    switch (name) {
      case "resultSummary": {
        ObjectNode summary = result.putObject(name);
        summary.put("solutionCount", solutions.size());
        if (!solutions.isEmpty()) {
          ObjectNode group = summary.putArray("groups").addObject();
          String lowest = money(solutions.get(0).quote.total, query);
          String highest = money(solutions.get(solutions.size() - 1).quote.total, query);
          group.put("minPrice", lowest);
          group.put("maxPrice", highest);
          group.put("lowest", lowest);
          group.put("highest", highest);
        }
        break;
      }
      case "carrierStopsSchedMatrix":
      case "carrierStopsMatrix":
        matrix(result.putObject(name), query, solutions, "carrier", s -> s.carrier,
            "maxStopCount", s -> s.stops, name.equals("carrierStopsSchedMatrix"));
        break;
      case "outboundReturnMatrix":
        matrix(result.putObject(name), query, solutions,
            "outboundDate", s -> s.firstDate().toString(),
            "returnDate", s -> s.trip[s.trip.length - 1].departure().toLocalDate().toString(),
            false);
        break;
      case "originsDestinationsMatrix":
        matrix(result.putObject(name), query, solutions,
            "airport", s -> s.trip[0].legs.get(0).flight.from.code,
            "airport", s -> s.trip[0].legs.get(s.trip[0].legs.size() - 1).flight.to.code, false);
        break;
      case "solutionList": {
        ObjectNode list = result.putObject(name);
        if (!solutions.isEmpty()) {
          list.put("minSaleTotal", money(solutions.get(0).quote.total, query));
        }
        list.put("solutionCount", solutions.size());
        ArrayNode array = list.putArray("solutions");
        for (Solution solution : solutions) {
          solution(array.addObject(), solution, query);
        }
        break;
      }
      case "solutionDetails":
        details(result.putObject(name), solutions.get(0), query);
        break;
      case "calendarDaysOneWay":
      case "calendarDaysRoundTrip": {
        ArrayNode groups = result.putObject(name).putArray("groups");
        for (List<Solution> day : byFirstDate(solutions).values()) {
          ObjectNode group = groups.addObject();
          group.put("outboundDate", day.get(0).firstDate().toString());
          price(group, "minPrice", day.get(0), query);
          if (name.equals("calendarDaysRoundTrip")) {
            ArrayNode durations = group.putObject("durations").putArray("groups");
            for (Solution solution : day) {
              ObjectNode duration = durations.addObject();
              duration.put("days", Days.daysBetween(solution.firstDate(),
                  solution.trip[solution.trip.length - 1].departure().toLocalDate()).getDays());
              price(duration, "minPrice", solution, query);
            }
          }
        }
        break;
      }
      case "dayGroups": {
        ArrayNode groups = result.putObject(name).putArray("groups");
        for (List<Solution> weekend : byFirstDate(solutions).values()) {
          Solution cheapest = weekend.get(0);
          LocalDate last = cheapest.trip[cheapest.trip.length - 1].departure().toLocalDate();
          ObjectNode group = groups.addObject();
          group.put("label", DAY.print(cheapest.firstDate()) + "-"
              + (last.getMonthOfYear() == cheapest.firstDate().getMonthOfYear()
                  ? String.valueOf(last.getDayOfMonth()) : DAY.print(last)));
          group.put("minDate", cheapest.firstDate().toString());
          group.put("minPrice", money(cheapest.quote.total, query));
          Set<String> carriers = new TreeSet<>();
          int minStops = 2, maxStops = 0;
          for (Solution solution : weekend) {
            minStops = Math.min(minStops, solution.stops);
            maxStops = Math.max(maxStops, solution.stops);
            if (!solution.carrier.equals("*")) {
              carriers.add(solution.carrier);
            }
          }
          group.put("minStops", minStops);
          group.put("maxStops", maxStops);
          ArrayNode codes = group.putObject("carriers").putArray("groups");
          for (String carrier : carriers) {
            codes.addObject().put("code", carrier);
          }
        }
        break;
      }
      default:
        break;
    }
  }

  /** Solutions grouped by the date of their first departure, in date order, cheapest first. */
  private static Map<LocalDate, List<Solution>> byFirstDate(List<Solution> solutions) {
    Map<LocalDate, List<Solution>> days = new TreeMap<>();
    for (Solution solution : solutions) {
      days.computeIfAbsent(solution.firstDate(), k -> new ArrayList<>()).add(solution);
    }
    return days;
  }

  /** A rows-by-columns matrix of solution counts, or of the cheapest total of each cell. */
  private void matrix(ObjectNode matrix, Query query, List<Solution> solutions, String rowName,
      Function<Solution, Object> row, String columnName, Function<Solution, Object> column,
      boolean counts) {
    Map<Object, Map<Object, List<Solution>>> cells = new LinkedHashMap<>();
    Set<Object> columns = new TreeSet<>();
    for (Solution solution : solutions) {
      columns.add(column.apply(solution));
      cells.computeIfAbsent(row.apply(solution), k -> new HashMap<>())
          .computeIfAbsent(column.apply(solution), k -> new ArrayList<>()).add(solution);
    }
    ArrayNode columnArray = matrix.putArray("columns");
    for (Object key : columns) {
      put(columnArray.addObject(), columnName, key);
    }
    ArrayNode rowArray = matrix.putArray("rows");
    for (Map.Entry<Object, Map<Object, List<Solution>>> entry : cells.entrySet()) {
      ObjectNode rowNode = rowArray.addObject();
      put(rowNode, rowName, entry.getKey());
      ArrayNode cellArray = rowNode.putArray("cells");
      for (Object key : columns) {
        List<Solution> cell = entry.getValue().get(key);
        ObjectNode cellNode = cellArray.addObject();
        if (counts) {
          cellNode.put("solutionCount", cell == null ? 0 : cell.size());
        } else if (cell != null) {
          cellNode.putObject("solution").put("displayTotal", money(cell.get(0).quote.total, query));
          if (cell.get(0).minCabin < query.cabin) {
            cellNode.put("nonPreferredCabin", true);
          }
        }
      }
    }
  }

  private static void put(ObjectNode node, String name, Object value) {
    if (value instanceof Integer) {
      node.put(name, ((Integer) value).intValue());
    } else {
      node.put(name, value.toString());
    }
  }

  private static void price(ObjectNode node, String name, Solution solution, Query query) {
    node.put(name, money(solution.quote.total, query));
    if (solution.minCabin < query.cabin) {
      node.put("nonPreferredCabin", true);
    }
  }

  private static String money(long cents, Query query) {
    return query.currency + BigDecimal.valueOf(cents, 2).toPlainString();
  }

  private static String cabin(int cabin) {
    return Schedule.CABINS.get(cabin).replace('_', '-');
  }

  private static void solution(ObjectNode node, Solution solution, Query query) {
    node.put("id", solution.id);
    node.put("displayTotal", money(solution.quote.total, query));
    node.put("saleTotal", money(solution.quote.total, query));
    ObjectNode itinerary = node.putObject("itinerary");
    itinerary.put("maxStopCount", solution.stops);
    itinerary.put("singleCarrier", solution.carrier);
    node.put("singleCarrier", solution.carrier);
    ArrayNode slices = node.putArray("slices");
    for (Option option : solution.trip) {
      ObjectNode slice = slices.addObject();
      slice.put("origin", option.legs.get(0).flight.from.code);
      slice.put("destination", option.legs.get(option.legs.size() - 1).flight.to.code);
      slice.put("departure", TIME.print(option.departure()));
      slice.put("arrival", TIME.print(option.arrival()));
      StringBuilder hash = new StringBuilder();
      for (Leg leg : option.legs) {
        hash.append(hash.length() == 0 ? "" : "+").append(leg.hash());
      }
      slice.put("hash", hash.toString());
      slice.put("singleCarrier", option.carrier);
      ArrayNode segments = slice.putArray("segments");
      for (int i = 0; i < option.legs.size(); i++) {
        Leg leg = option.legs.get(i);
        ObjectNode segment = segments.addObject();
        segment.put("carrier", leg.flight.carrier);
        segment.putArray("cabins").add(cabin(leg.cabin));
        segment.put("hash", "S" + leg.hash());
        if (i + 1 < option.legs.size()) {
          DateTime next = option.legs.get(i + 1).departure;
          int minutes = (int) ((next.getMillis() - leg.arrival.getMillis()) / 60000);
          ObjectNode connection = segment.putObject("connection");
          connection.put("duration", minutes);
          ObjectNode warnings = connection.putObject("ext").putObject("warnings");
          if (minutes < 60) {
            warnings.put("tightConnection", true);
          }
          if (minutes > 4 * 60) {
            warnings.put("longLayover", true);
          }
          if (!next.withZone(leg.arrival.getZone()).toLocalDate()
              .equals(leg.arrival.toLocalDate())) {
            warnings.put("overnight", true);
          }
        }
        ObjectNode legNode = segment.putArray("legs").addObject();
        legNode.put("origin", leg.flight.from.code);
        legNode.put("destination", leg.flight.to.code);
        legNode.put("departure", TIME.print(leg.departure));
        legNode.put("arrival", TIME.print(leg.arrival));
        legNode.put("flight", leg.flight.carrier + leg.flight.number);
        legNode.put("aircraft", leg.flight.aircraft);
        legNode.put("distance", leg.flight.miles + "mi");
        legNode.put("duration", leg.flight.minutes);
        legNode.put("hash", leg.hash());
        legNode.putObject("co2Emissions").put("estimate", leg.flight.miles * leg.cabin / 5);
      }
    }
  }

  /** The pricing of each type of passenger: fares, booking codes, fare calculation, taxes. */
  private void details(ObjectNode details, Solution solution, Query query) {
    details.put("id", solution.id);
    ArrayNode pricings = details.putArray("pricings");
    List<Fare> fares = solution.quote.fares;
    for (PassengerPrice price : solution.quote.passengers) {
      ObjectNode pricing = pricings.addObject();
      pricing.put("displayPrice", money(price.each, query));
      ArrayNode passengers = pricing.putArray("passengers");
      for (int i = 0; i < price.count; i++) {
        passengers.addObject().putArray("ptcs").add(price.type);
      }
      ArrayNode bookingInfos = pricing.putArray("bookingInfos");
      StringBuilder calculation = new StringBuilder();
      String at = null;
      long total = 0;
      for (int i = 0; i < fares.size(); i++) {
        Fare fare = fares.get(i);
        String from = fare.legs.get(0).flight.from.city;
        String to = fare.legs.get(fare.legs.size() - 1).flight.to.city;
        calculation.append(from.equals(at) ? "" : (at == null ? "" : " /- ") + from);
        for (Leg leg : fare.legs) {
          ObjectNode bookingInfo = bookingInfos.addObject();
          bookingInfo.put("bookingCode", schedule.bookingCodes[leg.cabin]);
          bookingInfo.putObject("segment").put("hash", "S" + leg.hash());
          bookingInfo.putArray("legs").addObject().put("hash", leg.hash());
          ObjectNode fareNode = bookingInfo.putObject("fare");
          fareNode.put("carrier", leg.flight.carrier);
          fareNode.put("code", fare.code);
          fareNode.put("city1", from);
          fareNode.put("city2", to);
          fareNode.put("travelDirection", "FROM-1-TO-2");
          fareNode.put("tag", solution.trip.length == 1 ? "ONE-WAY" : "ROUND-TRIP");
          fareNode.put("hash", "F" + (i + 1) + fare.code);
          fareNode.put("key", "F" + (i + 1) + fare.code);
          fareNode.put("displayAdjustedPrice", money(price.fares[i], query));
          fareNode.putArray("ptcs").add(price.type);
          at = leg.flight.to.city;
          calculation.append(' ').append(leg.flight.carrier).append(' ')
              .append(leg == fare.legs.get(fare.legs.size() - 1)
                  ? at + " " + BigDecimal.valueOf(price.fares[i], 2) + fare.code : "X/" + at);
        }
        total += price.fares[i];
      }
      calculation.append(' ').append(money(total, query)).append("END");
      pricing.putArray("fareCalculations").addObject().putArray("lines")
          .add(calculation.toString());
      ArrayNode taxes = pricing.putArray("taxes");
      for (int i = 0; i < price.taxes.length; i++) {
        ObjectNode tax = taxes.addObject();
        tax.put("code", schedule.taxes.get(i).code);
        tax.put("name", schedule.taxes.get(i).name);
        tax.put("displayPrice", money(price.taxes[i], query));
        tax.put("key", "T" + (i + 1));
      }
    }
  }

  /** The aircraft, airports, airlines and cities the solutions name. */
  private void data(ObjectNode data, List<Solution> solutions) {
    Set<String> aircraft = new TreeSet<>(), airports = new TreeSet<>(), carriers = new TreeSet<>();
    for (Solution solution : solutions) {
      for (Option option : solution.trip) {
        for (Leg leg : option.legs) {
          aircraft.add(leg.flight.aircraft);
          airports.add(leg.flight.from.code);
          airports.add(leg.flight.to.code);
          carriers.add(leg.flight.carrier);
        }
      }
    }
    ObjectNode aircraftNode = data.putObject("aircrafts");
    for (String code : aircraft) {
      named(aircraftNode, code, schedule.aircraft.get(code));
    }
    ObjectNode airportNode = data.putObject("airports");
    Set<String> cities = new TreeSet<>();
    for (String code : airports) {
      Airport airport = schedule.airports.get(code);
      ObjectNode node = airportNode.putObject(code);
      node.put("code", code);
      node.put("city", airport.city);
      node.put("name", airport.name);
      node.put("latitude", airport.latitude);
      node.put("longitude", airport.longitude);
      cities.add(airport.city);
    }
    ObjectNode carrierNode = data.putObject("carriers");
    for (String code : carriers) {
      named(carrierNode, code, schedule.carriers.get(code));
    }
    named(carrierNode, "*", "Multiple airlines");
    ObjectNode cityNode = data.putObject("cities");
    for (String code : cities) {
      String[] city = schedule.cities.get(code);
      ObjectNode node = cityNode.putObject(code);
      node.put("code", code);
      node.put("name", city[0]);
      if (!city[1].isEmpty()) {
        node.put("region", city[1]);
      }
    }
  }

  private static void named(ObjectNode map, String code, String shortName) {
    ObjectNode node = map.putObject(code);
    node.put("code", code);
    node.put("shortName", shortName);
  }

  /** A placeholder logo: a PNG of one disc in the airline's colour on a clear ground. */
  private static byte[] logo(int size, int colour) throws IOException {
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setColor(new Color(colour));
    graphics.fillOval(0, 0, size, size);
    graphics.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return png.toByteArray();
  }
}
