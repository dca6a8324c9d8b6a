/*
 * Runs complete searches under Robolectric: the form is filled through JobFixture, the matrix's
 * search is answered by the fixture's flight-search stub, and the first flight of each slice list
 * is taken to reach the itinerary screen. searchAndChooseFlights is the path the three search
 * tests share; it checks the matrix's title and lowest price against the itinerary's total, then
 * returns the itinerary's described screen so each test can check per-slice date and route rows.
 * The last test taps a multi-city row's dates just after another row's delete and checks that the
 * date picker is what starts.
 */
package com.evvitra.android.airshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.evvitra.android.airshop.host.AirShopHost;
import com.evvitra.android.airshop.input.DatesSelection;
import com.evvitra.android.airshop.input.SearchActivity;
import com.evvitra.android.airshop.results.MatrixResultActivity;
import com.evvitra.android.airshop.review.ItineraryActivity;
import com.evvitra.android.airshop.service.SearchTypes.SolutionListResult;
import com.evvitra.android.airshop.slice.SliceListActivity;
import com.evvitra.android.airshop.util.DateTimeFormats;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Round-trip, one-way and multi-city searches from the form, through the price matrix and
 * a slice list per flight, to the itinerary the flight-search server priced.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
  /**
   * Evaluated once when the class loads, ten days ahead so every run searches future dates; all
   * tests share it.
   */
  private static final LocalDate DEPART = LocalDate.now().plusDays(10);

  @Rule
  public final JobFixture fixture = new JobFixture();

  /**
   * Searches, checks the matrix's title, then takes the first flight of each slice list and returns
   * the itinerary's screen, whose price the matrix's lowest price covers.
   */
  private String searchAndChooseFlights(SearchActivity form, String title) {
    MatrixResultActivity matrix = JobFixture.search(form, MatrixResultActivity.class);
    // Answers the matrix's pending request; the instanceof check fails the test if the fixture
    // served nothing of that type.
    assertTrue(fixture.serve(SolutionListResult.class) instanceof SolutionListResult);
    String screen = AirShopHost.describe(matrix);
    assertTrue(screen, screen.contains("row: " + title + "\n"));
    // Captures the matrix's lowest price in whole dollars, e.g. 124 from "row: from $124".
    Matcher from = Pattern.compile("row: from \\$(\\d+)\n").matcher(screen);
    assertTrue(screen, from.find());

    matrix.findViewById(R.id.show_all_button).performClick();
    // chooseFirstFlights takes the first flight of each slice list in turn and ends on the
    // itinerary screen.
    ItineraryActivity itinerary =
        fixture.chooseFirstFlights(JobFixture.next(matrix, SliceListActivity.class));
    screen = AirShopHost.describe(itinerary);
    // Captures the itinerary's first dollar amount, e.g. 123.40, which is rounded up to 124 to
    // match the matrix's whole-dollar price.
    Matcher price = Pattern.compile("row: \\$([\\d.]+)\n").matcher(screen);
    assertTrue(screen, price.find());
    assertEquals(screen, from.group(1),
        new BigDecimal(price.group(1)).setScale(0, RoundingMode.CEILING).toString());
    return screen;
  }

  /**
   * One described row holding the date in the app's short day-of-week format; callers append the
   * route row that must follow it directly.
   */
  private static String day(LocalDate date) {
    return "row: " + DateTimeFormats.DAY_OF_WEEK_SHORT_DATE.print(date) + "\n";
  }

  @Test
  public void roundTripWithFixedDates() throws Exception {
    SearchActivity form = JobFixture.launch();
    JobFixture.roundTrip(form, "BOS", "SFO", DEPART, DEPART.plusDays(7));

    String screen = searchAndChooseFlights(form, "Round Trip");
    // Requiring the date row immediately before the route row ties each slice to its own day.
    assertTrue(screen, screen.contains(day(DEPART) + "row: Boston (BOS) to San Francisco (SFO)\n"));
    assertTrue(screen,
        screen.contains(day(DEPART.plusDays(7)) + "row: San Francisco (SFO) to Boston (BOS)\n"));
  }

  @Test
  public void oneWay() throws Exception {
    SearchActivity form = JobFixture.launch();
    JobFixture.oneWay(form, "SEA", "LHR", DEPART);

    String screen = searchAndChooseFlights(form, "One Way");
    assertTrue(screen, screen.contains(day(DEPART) + "row: Seattle (SEA) to London (LHR)\n"));
  }

  @Test
  public void multiCityWithThreeSlices() throws Exception {
    SearchActivity form = JobFixture.launch();
    // After switching to multi-city mode and one add_flight click the container holds at least
    // three slice rows, which the loop fills.
    JobFixture.mode(form, 2);
    form.findViewById(R.id.add_flight).performClick();
    String[] airports = {"BOS", "ORD", "LAX", "SEA"};
    ViewGroup slices = (ViewGroup) form.findViewById(R.id.multicity_slice_container);
    // Slice i flies airports[i] to airports[i + 1], so the four codes chain into BOS to ORD, ORD
    // to LAX and LAX to SEA.
    for (int i = 0; i < 3; i++) {
      View slice = slices.getChildAt(i);
      JobFixture.pickAirport(form, slice.findViewById(R.id.origin), airports[i]);
      JobFixture.pickAirport(form, slice.findViewById(R.id.destination), airports[i + 1]);
      // Slices leave three days apart, on DEPART, DEPART plus 3 and DEPART plus 6, the days
      // asserted below.
      JobFixture.pickDates(form, slice.findViewById(R.id.dates), DEPART.plusDays(3 * i));
    }

    String screen = searchAndChooseFlights(form, "Multi-City");
    assertTrue(screen, screen.contains(day(DEPART) + "row: Boston (BOS) to Chicago (ORD)\n"));
    assertTrue(screen,
        screen.contains(day(DEPART.plusDays(3)) + "row: Chicago (ORD) to Los Angeles (LAX)\n"));
    assertTrue(screen,
        screen.contains(day(DEPART.plusDays(6)) + "row: Los Angeles (LAX) to Seattle (SEA)\n"));
  }

  @Test
  public void aRowTappedWhileAnotherIsDeletedOpensItsOwnFlight() throws Exception {
    SearchActivity form = JobFixture.launch();
    JobFixture.mode(form, 2);
    form.findViewById(R.id.add_flight).performClick();
    ViewGroup slices = (ViewGroup) form.findViewById(R.id.multicity_slice_container);
    // Deletes the first of three rows; child indexes still count the fading row, so child 2 is the
    // last row.
    slices.getChildAt(0).findViewById(R.id.slice_delete).performClick();
    // The deleted row is still fading out when the last row is tapped.
    slices.getChildAt(2).findViewById(R.id.dates).performClick();
    // Takes the started request, whose target must be the date picker rather than a screen for
    // another row.
    Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
    assertEquals(DatesSelection.class.getName(), picker.getComponent().getClassName());
  }
}
