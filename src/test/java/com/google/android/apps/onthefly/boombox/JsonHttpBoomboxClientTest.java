/*
 * Feeds hand-built Apache HttpClient responses to JsonHttpBoomboxClient.handleResponse, with the
 * client built by Guice from the app's modules plus a DefaultHttpClient binding; no request is
 * sent. Bodies are assembled from shared JSON pieces. DATA holds the lookup tables, while segment
 * and RETURN_SLICE build slices. The tests cover a gzip body becoming a Result that survives
 * writeTo and readFrom, an error body, empty arrays and an empty matrix, and a 502 HTML page that
 * must raise HttpResponseException with its stream closed.
 */
package com.google.android.apps.onthefly.boombox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.android.apps.onthefly.boombox.config.BaseModule;
import com.google.android.apps.onthefly.boombox.config.ContentHandlersModule;
import com.google.android.apps.onthefly.boombox.config.JacksonModule;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.common.collect.Iterables;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

public class JsonHttpBoomboxClientTest {
  /**
   * A bare member rather than an object, so it is appended as the last member of result; JFK maps
   * to city NYC, the only city entry.
   */
  private static final String DATA = "\"data\":{"
      + "\"aircrafts\":{\"739\":{\"code\":\"739\",\"shortName\":\"Boeing 737\"}},"
      + "\"carriers\":{\"UA\":{\"code\":\"UA\",\"shortName\":\"United\"}},"
      + "\"airports\":{"
      + "\"SFO\":{\"code\":\"SFO\",\"city\":\"SFO\",\"name\":\"San Francisco\",\"latitude\":37.6,"
      + "\"longitude\":-122.4},"
      + "\"ORD\":{\"code\":\"ORD\",\"city\":\"CHI\",\"name\":\"O'Hare\",\"latitude\":42.0,"
      + "\"longitude\":-87.9},"
      + "\"JFK\":{\"code\":\"JFK\",\"city\":\"NYC\",\"name\":\"Kennedy\",\"latitude\":40.6,"
      + "\"longitude\":-73.8}},"
      + "\"cities\":{\"NYC\":{\"code\":\"NYC\",\"name\":\"New York\",\"region\":\"NY\"}}}";

  /**
   * Used by both solutions in the first test, so the client can store it once; its 09:00 at -04:00
   * departure drives the timezone checks.
   */
  private static final String RETURN_SLICE = "{\"origin\":\"JFK\",\"destination\":\"SFO\","
      + "\"departure\":\"2013-05-17T09:00-04:00\",\"arrival\":\"2013-05-17T12:30-07:00\","
      + "\"singleCarrier\":\"UA\",\"segments\":[" + segment("UA", "JFK", "SFO", "UA789", "2586mi",
      "2013-05-17T09:00-04:00") + "]}";

  /**
   * One segment with a COACH cabin and a single leg on aircraft 739; nothing is escaped, so the
   * arguments must not contain quotes.
   */
  private static String segment(String carrier, String origin, String destination, String flight,
      String distance, String departure) {
    return "{\"carrier\":\"" + carrier + "\",\"cabins\":[\"COACH\"],\"legs\":[{\"origin\":\""
        + origin + "\",\"destination\":\"" + destination + "\",\"departure\":\"" + departure
        + "\",\"flight\":\"" + flight + "\",\"aircraft\":\"739\",\"distance\":\"" + distance
        + "\"}]}";
  }

  /**
   * Built once for each test instance by JUnit; binding the HttpClient interface lets the injector
   * build the client.
   */
  private final JsonHttpBoomboxClient client = Guice.createInjector(new BaseModule(),
      new JacksonModule(), new ContentHandlersModule(), new AbstractModule() {
        @Override
        protected void configure() {
          bind(HttpClient.class).to(DefaultHttpClient.class);
        }
      }).getInstance(JsonHttpBoomboxClient.class);

  private static HttpResponse response(byte[] body, String encoding) {
    HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
    ByteArrayEntity entity = new ByteArrayEntity(body);
    // A null encoding leaves the body to be read as plain text, as the uncompressed tests use.
    entity.setContentEncoding(encoding);
    response.setEntity(entity);
    return response;
  }

  @Test
  public void gzipSolutionListBecomesResultReadByProtoUtils() throws Exception {
    String json = "{\"result\":{\"id\":\"r3\",\"session\":\"S1\",\"solutionSet\":\"SS2\","
        + "\"solutionCount\":2,\"solutionList\":{\"solutions\":["
        + "{\"id\":\"sol-1\",\"displayTotal\":\"USD320.00\",\"saleTotal\":\"USD320.00\","
        + "\"itinerary\":{\"maxStopCount\":1,\"singleCarrier\":\"UA\"},\"slices\":["
        + "{\"origin\":\"SFO\",\"destination\":\"JFK\",\"departure\":\"2013-05-10T08:00-07:00\","
        + "\"arrival\":\"2013-05-10T18:25-04:00\",\"singleCarrier\":\"UA\",\"segments\":["
        + segment("UA", "SFO", "ORD", "UA123", "1846mi", "2013-05-10T08:00-07:00") + ","
        + segment("UA", "ORD", "JFK", "UA456", "740mi", "2013-05-10T15:15-05:00") + "]},"
        + RETURN_SLICE + "]},"
        + "{\"id\":\"sol-2\",\"displayTotal\":\"USD410.50\",\"saleTotal\":\"USD410.50\","
        + "\"itinerary\":{\"maxStopCount\":0,\"singleCarrier\":\"UA\"},\"slices\":["
        + "{\"origin\":\"SFO\",\"destination\":\"JFK\",\"departure\":\"2013-05-10T07:00-07:00\","
        + "\"arrival\":\"2013-05-10T15:30-04:00\",\"singleCarrier\":\"UA\",\"segments\":["
        + segment("UA", "SFO", "JFK", "UA100", "2586mi", "2013-05-10T07:00-07:00") + "]},"
        + RETURN_SLICE + "]}]}," + DATA + "}}";
    ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
    GZIPOutputStream out = new GZIPOutputStream(gzipped);
    out.write(json.getBytes("UTF-8"));
    // Closing writes the gzip trailer; without it the compressed body would be cut short for the
    // reader.
    out.close();

    // The gzip encoding on the entity is what makes the client unzip before parsing.
    Result parsed = client.handleResponse(response(gzipped.toByteArray(), "gzip"));
    // The stored form (gzip'd proto) is what the app keeps and reads back.
    ByteArrayOutputStream stored = new ByteArrayOutputStream();
    parsed.writeTo(stored);
    // Reading back from the written bytes checks the stored form, not only the freshly parsed
    // object.
    Result result = Result.readFrom(stored.toByteArray());

    assertFalse(result.hasError());
    assertEquals("S1", result.getSessionId());
    assertEquals("SS2", result.getSolutionSetId());
    assertEquals(2, result.getNumSolutions());
    // Both are 2, because the JSON's solutionCount and the number of listed solutions agree.
    assertEquals(2, result.getSolutionCount());
    // Two slices in each of the two solutions make four, less the repeated return slice, which
    // gives 3.
    assertEquals(3, result.getSliceCount());  // the shared return slice is stored once

    ResultPb.Solution first = result.getFirstSolution();
    assertEquals("sol-1", first.getId());
    // USD320.00 times one million gives 320000000 micros.
    assertEquals(320000000L, first.getDisplayTotal().getValueMicros());
    // The sum over every leg of the first solution: 1846 and 740 outbound, plus 2586 on the
    // return.
    assertEquals(1846 + 740 + 2586, first.getDistance());
    // Every segment carries only COACH, so the lowest cabin is COACH.
    assertEquals(ResultPb.Cabin.COACH, first.getMinCabin());
    List<String> flights = new ArrayList<String>();
    // Slices, segments and legs are reached through indices into the result, so the utilities
    // resolve each level in turn.
    for (ResultPb.Slice slice : ResultProtoUtils.slices(result, first)) {
      for (ResultPb.Segment segment : ResultProtoUtils.segments(result, slice)) {
        for (ResultPb.Leg leg : ResultProtoUtils.legs(result, segment)) {
          flights.add(leg.getOrigin() + "-" + leg.getDestination() + " " + leg.getFlight());
        }
      }
    }
    assertEquals("[SFO-ORD UA123, ORD-JFK UA456, JFK-SFO UA789]", flights.toString());
    ResultPb.Slice secondReturn = Iterables.get(ResultProtoUtils.slices(result,
        result.getSolution(1)), 1);
    // Both solutions point at the same stored slice for their return.
    assertEquals(first.getSliceIndex(1), result.getSolution(1).getSliceIndex(1));
    // Minus four hours in milliseconds is -14400000.
    assertEquals(-4 * 3600 * 1000, secondReturn.getDeparture().getTimezoneOffset());
    // The stored timestamp and offset rebuild the local time with its -04:00 offset.
    assertEquals("2013-05-17T09:00:00.000-04:00",
        ResultProtoUtils.protoToDateTime(secondReturn.getDeparture()).toString());

    // The lookup tables from DATA are kept next to the solutions.
    assertEquals("United", result.getCarriers().get("UA").getShortName());
    assertEquals("Boeing 737", result.getAircrafts().get("739").getShortName());
    assertEquals("NYC", result.getAirports().get("JFK").getCity());
    assertEquals("O'Hare", result.getAirports().get("ORD").getName());
    assertTrue(result.getCities().containsKey("NYC"));
  }

  @Test
  public void errorResponseBecomesResultWithError() throws Exception {
    String json = "{\"result\":{\"error\":{\"type\":\"input\",\"code\":\"qpxTimeout\","
        + "\"message\":\"Search timed out\",\"details\":[1]},\"session\":\"S9\"}}";

    // Plain body with no content encoding.
    Result result = client.handleResponse(response(json.getBytes("UTF-8"), null));

    assertTrue(result.hasError());
    assertEquals("input", result.getError().getType());
    assertEquals("qpxTimeout", result.getError().getCode());
    assertEquals("Search timed out", result.getError().getMessage());
    // The session is still read when an error is present.
    assertEquals("S9", result.getSessionId());
  }

  /**
   * Fails if parsing takes more than ten seconds, rather than leaving the run stuck.
   */
  @Test(timeout = 10000)
  public void answersWithEmptyPartsStillParse() throws Exception {
    // The second slice has no cabins; the minimum cabin checked below must still come from the
    // first slice.
    String noCabins = RETURN_SLICE.replace("[\"COACH\"]", "[]");
    String json = "{\"result\":{\"session\":\"S1\","
        + "\"carrierStopsMatrix\":{\"columns\":[],\"rows\":[]},"
        + "\"solutionList\":{\"solutions\":["
        + "{\"id\":\"sol-1\",\"displayTotal\":\"USD320.00\",\"saleTotal\":\"USD320.00\","
        + "\"itinerary\":{\"maxStopCount\":0,\"singleCarrier\":\"UA\"},\"slices\":["
        + RETURN_SLICE + "," + noCabins + "]}]}," + DATA + "}}";

    Result result = client.handleResponse(response(json.getBytes("UTF-8"), null));

    assertFalse(result.hasError());
    assertEquals("S1", result.getSessionId());
    assertEquals(1, result.getSolutionCount());
    assertEquals(ResultPb.Cabin.COACH, result.getFirstSolution().getMinCabin());
  }

  @Test
  public void anErrorPageIsReadToItsEndSoItsConnectionIsFreed() throws Exception {
    // An array, so the anonymous stream below can set a flag that the test reads afterwards.
    final boolean[] closed = new boolean[1];
    BasicHttpEntity page = new BasicHttpEntity();
    page.setContent(new ByteArrayInputStream("<html>Bad gateway</html>".getBytes("UTF-8")) {
      @Override
      public void close() {
        // Records that the client closed the page's stream.
        closed[0] = true;
      }
    });
    HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 502, "Bad Gateway");
    response.setHeader("Content-Type", "text/html");
    response.setEntity(page);
    try {
      client.handleResponse(response);
      // Reached only if no exception was thrown for the 502.
      fail();
    } catch (HttpResponseException expected) {
      assertEquals(502, expected.getStatusCode());
    }
    // The stream was closed before the exception left handleResponse.
    assertTrue(closed[0]);
  }
}
