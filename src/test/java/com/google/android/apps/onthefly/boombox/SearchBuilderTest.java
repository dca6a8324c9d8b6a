/*
 * Checks that SearchBuilder turns Parameters with two slices into a schedule search whose JSON,
 * written by the app's Jackson mapper, holds the expected defaults and date and time formats. It
 * then checks that the same mapper reads the first slice back with its date and time range intact.
 */
package com.google.android.apps.onthefly.boombox;

import static org.junit.Assert.assertEquals;

import com.google.android.apps.onthefly.boombox.config.JacksonModule;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.Search;
import com.google.android.apps.onthefly.boombox.input.SliceSpec;
import com.google.android.apps.onthefly.boombox.input.TimeRange;

import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;

public class SearchBuilderTest {
  /**
   * The app's configured mapper, used both to write and to read back; the plain mapper below only
   * compares trees.
   */
  private final ObjectMapper mapper = new JacksonModule().provideObjectMapper();

  @Test
  public void roundTripScheduleSearchSerialisesDatesAndTimes() throws Exception {
    Parameters params = new Parameters();
    // Built with the builder, while the return slice below uses setters; both must give the same
    // JSON shape.
    SliceSpec outbound = new SliceSpec.Builder().origins("SFO").destinations("JFK", "EWR")
        .date(new LocalDate(2013, 5, 10)).daysAfter(1)
        .timeRange(new TimeRange(new LocalTime(6, 0), new LocalTime(12, 0))).build();
    params.addSlice(outbound);
    SliceSpec back = new SliceSpec();
    back.setOrigins("JFK", "EWR");
    back.setDestinations("SFO");
    back.setDate(new LocalDate(2013, 5, 17));
    params.addSlice(back);

    Search search = new SearchBuilder().createScheduleSearch(params);
    // Key and version are set by hand, so the expected JSON can name them.
    search.setKey("");
    search.setVersion("6");
    String json = mapper.writeValueAsString(search);

    // Compared as trees: the order of an object's keys is not fixed.
    ObjectMapper plain = new ObjectMapper();
    // The return slice sets no time range or days after, so those keys are absent rather than
    // null; the remaining inputs are the builder's defaults, among them COACH, 99 stops, 500
    // solutions and one adult.
    assertEquals(plain.readTree("{\"search\":{\"key\":\"\",\"version\":\"6\","
        + "\"summarizers\":[\"carrierStopsSchedMatrix\",\"resultSummary\"],"
        + "\"name\":\"schedSearch\",\"inputs\":{\"cabin\":\"COACH\","
        + "\"allowChangeOfAirport\":true,\"allowMultiCarrier\":true,"
        + "\"checkAvailability\":true,\"maxStopCount\":99,\"slices\":["
        + "{\"timeRange\":{\"earliest\":\"06:00\",\"latest\":\"12:00\",\"isArrival\":false},"
        + "\"date\":\"2013-05-10\",\"daysAfter\":1,\"origins\":[\"SFO\"],"
        + "\"destinations\":[\"JFK\",\"EWR\"]},"
        + "{\"date\":\"2013-05-17\",\"origins\":[\"JFK\",\"EWR\"],\"destinations\":[\"SFO\"]}],"
        + "\"salesCity\":\"SFO\",\"numSolutions\":500,\"pax\":{\"children\":0,\"adults\":1,"
        + "\"infantsInLap\":0,\"infantsInSeat\":0,\"seniors\":0,\"youths\":0}}}}"),
        plain.readTree(json));
    // A cached request is read back by the same mapper.
    SliceSpec read = mapper.readValue(json, Search.class).getParameters().getSlices().get(0);
    // The first slice's time range and date must survive being written and read back by the app's
    // mapper.
    assertEquals(outbound.getTimeRange(), read.getTimeRange());
    assertEquals(outbound.getDate(), read.getDate());
  }
}
