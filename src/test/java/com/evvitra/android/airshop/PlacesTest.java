/*
 * Exercises Places and StandardAirlinePhoneDb against the app's bundled place data under
 * Robolectric: prefix autocomplete for airports and cities, the nearby-airport lists of a city or
 * airport code, the nearest airport to a coordinate, and airline phone lookup by airline and
 * country. Places keeps the matches of the last updateAutocomplete call as state, so each query
 * must come before the numAirportMatches, airportMatch, numCityMatches and cityMatch reads that
 * depend on it.
 */
package com.evvitra.android.airshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Places and StandardAirlinePhoneDb on the bundled data packed from src/main/places/places.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
  private Application application;
  /**
   * Built again before every test from the Robolectric application, so autocomplete state from one
   * test never reaches the next.
   */
  private Places places;

  @Before
  public void setUp() {
    application = RuntimeEnvironment.getApplication();
    places = new Places(application);
  }

  /**
   * Collects the airport matches of the last updateAutocomplete call in index order, which is the
   * order the assertions compare; empty when numAirportMatches is zero.
   */
  private List<String> airportMatches() {
    List<String> codes = new ArrayList<String>();
    for (int i = 0; i < places.numAirportMatches(); ++i)
      codes.add(places.airportMatch(i));
    return codes;
  }

  /**
   * Same as airportMatches but for city codes, read from the same last query.
   */
  private List<String> cityMatches() {
    List<String> codes = new ArrayList<String>();
    for (int i = 0; i < places.numCityMatches(); ++i)
      codes.add(places.cityMatch(i));
    return codes;
  }

  @Test
  public void typedPrefixFindsAirportsAndCitiesBiggestFirst() {
    // Each call replaces the previous query's matches, so the assertions after it see only this
    // query's results.
    places.updateAutocomplete("bos", true);
    // MHT through its name, Manchester-Boston Regional.
    assertEquals(Arrays.asList("BOS", "MHT"), airportMatches());
    assertEquals(Arrays.asList("BOS"), cityMatches());
    assertEquals("Logan International (BOS)", places.airport2prettyName("BOS"));
    assertEquals("Boston, MA", places.airport2prettyCity("BOS"));

    places.updateAutocomplete("new york", true);
    // assertEquals on lists checks order as well as membership, so this pins the ranking the
    // bundled data gives, not just the set of airports.
    assertEquals(Arrays.asList("JFK", "EWR", "LGA"), airportMatches());
    assertEquals(Arrays.asList("NYC"), cityMatches());

    places.updateAutocomplete("lon", true);
    assertEquals(Arrays.asList("LHR", "LGW", "STN", "LCY"), airportMatches());
    assertEquals(Arrays.asList("LON"), cityMatches());
    assertEquals("London, United Kingdom (LON)", places.cityTLA2prettyName("LON"));

    places.updateAutocomplete("zurich", true);
    assertEquals(Arrays.asList("ZRH"), airportMatches());
    assertEquals("Zürich, Switzerland", places.airport2prettyCity("ZRH"));

    // A prefix with no match leaves both counts at zero rather than keeping the previous query's
    // matches.
    places.updateAutocomplete("xq", true);
    assertEquals(0, places.numAirportMatches());
    assertEquals(0, places.numCityMatches());
  }

  @Test
  public void cityCodeGivesItsAirportsNearestFirst() {
    // The city's list is read by index without sorting; only its first three entries are compared,
    // and as a set, so their order among themselves is not fixed here.
    int n = places.getNumberOfNearbyAirports("NYC", false);
    List<String> nearby = new ArrayList<String>();
    for (int i = 0; i < n; ++i)
      nearby.add(places.getNearbyAirportTLA("NYC", false, i));
    assertEquals(new HashSet<String>(Arrays.asList("JFK", "LGA", "EWR")),
        new HashSet<String>(nearby.subList(0, 3)));
    for (String airport : nearby.subList(0, 3))
      assertEquals("NYC", places.airport2cityTLA(airport));
    // Entries after the third must not include CGX, and the city code itself must not appear
    // anywhere in its own list.
    assertTrue(!nearby.subList(3, n).contains("CGX") && !nearby.contains("NYC"));

    // An airport's own list leaves it out and runs nearest first.
    int m = places.getNumberOfNearbyAirports("BOS", true);
    // m, the count of BOS's nearby airports, is passed to the sorted getters as the list length.
    assertEquals(Arrays.asList("MHT", "PVD"), Arrays.asList(
        places.getSortedNearbyAirportTLA("BOS", true, 0, m),
        places.getSortedNearbyAirportTLA("BOS", true, 1, m)));
    // Starting at 1 lets each pass compare entries i-1 and i for non-decreasing distance; index 0
    // of the sorted list is checked above but not against the unsorted getter.
    for (int i = 1; i < m; ++i) {
      assertEquals(places.getSortedNearbyAirportTLA("BOS", true, i, m),
          places.getNearbyAirportTLA("BOS", true, i));
      assertTrue(places.getUpdatedSortedNearbyDistance("BOS", true, i - 1, m)
          <= places.getUpdatedSortedNearbyDistance("BOS", true, i, m));
    }
  }

  /**
   * Builds a Location with only latitude and longitude set; the provider name is just a label, and
   * the result is the airport code getNearestAirport returns for that point.
   */
  private String nearest(double latitude, double longitude) {
    Location location = new Location("test");
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    return places.getNearestAirport(location);
  }

  @Test
  public void nearestAirportToALocation() {
    // Midtown Manhattan: LaGuardia is nearer than Newark and JFK in the same bin.
    assertEquals("LGA", nearest(40.75, -73.99));
    // Far from any airport (the Southern Ocean): the search widens past empty bins.
    assertEquals("AKL", nearest(-60, 170));
    // Near a bin's corner (39.375, -78.75): Dulles over the bin's edge is nearer than
    // Philadelphia in the bin itself.
    assertEquals("IAD", nearest(39.40, -78.60));
  }

  @Test
  public void airlinePhoneNumberForACountry() throws Exception {
    // Reads the bundled phone data through the application; an unknown airline code gives an empty
    // string, not null.
    AirlinePhoneDb phones = new StandardAirlinePhoneDb(application);
    assertEquals("+1 800 555 0101", phones.getPhoneNumber("AA", "US"));
    assertEquals("+1 877 555 0107", phones.getPhoneNumber("BA", "GB"));
    assertEquals("", phones.getPhoneNumber("ZZ", "US"));
  }
}
