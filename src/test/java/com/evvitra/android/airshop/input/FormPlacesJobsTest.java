/*
 * Robolectric tests that drive the search form's origin field through the airport picker and the
 * nearby-airports screen, then read the form back as text through AirShopHost.describe. Each flow
 * clicks the origin and records the intent the form started for a result. It gets the started
 * screen from JobFixture.next and later returns that screen's result with JobFixture.giveBack.
 * Results go back innermost first, from nearby to picker and then from picker to form. One test
 * also gives the device a GPS fix through the shadow LocationManager and runs LocationService by
 * hand before the picker is opened.
 */
package com.evvitra.android.airshop.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import com.evvitra.android.airshop.JobFixture;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.host.AirShopHost;
import com.evvitra.android.airshop.prefs.Preferences;
import com.evvitra.android.airshop.service.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The origin picked on the search form by a typed prefix, nearby airports and the
 * device's location.
 */
@RunWith(RobolectricTestRunner.class)
public class FormPlacesJobsTest {

  /** What the origin picker offers before anything is typed; the user then backs out. */
  private static String originPickerOffers(Activity form) {
    form.findViewById(R.id.origin).performClick();
    // Peeked, not taken, so the form's request stays recorded; giveBack needs it to pair the
    // picker's result with the request that opened it.
    IntentForResult toPicker = shadowOf(form).peekNextStartedActivityForResult();
    AirportSelection picker = JobFixture.next(form, AirportSelection.class);
    // Read before anything is typed, so the text holds only the default offers, such as a
    // previous-selections section.
    String offers = AirShopHost.describe(picker);
    // Finishing without picking a row is the back-out; giveBack then returns control to the form
    // for the caller's next step.
    picker.finish();
    JobFixture.giveBack(form, toPicker, picker);
    return offers;
  }

  /**
   * Typing BOS and choosing its row should leave the city line followed directly by the airport
   * name with its code.
   */
  @Test
  public void originByTypedPrefix() throws Exception {
    Activity form = AirShopHost.launch();
    JobFixture.pickAirport(form, form.findViewById(R.id.origin), "BOS");
    String screen = AirShopHost.describe(form);
    // The whole described screen is the assertion message, so a failure shows what the form
    // actually held.
    assertTrue(screen, screen.contains("row: Boston, MA\nrow: Logan International (BOS)\n"));
  }

  /**
   * The same pick is made twice, so a previous selection exists both times; only the preference
   * differs between the two checks.
   */
  @Test
  public void picksAreOfferedAgainOnlyWhileRecentAirportsIsOn() throws Exception {
    Activity form = AirShopHost.launch();
    JobFixture.pickAirport(form, form.findViewById(R.id.origin), "BOS");
    String offers = originPickerOffers(form);
    assertTrue(offers, offers.contains("row: Previous selections"));

    // Turned off between the two picks, so only the second pick and the second look at the picker
    // run with recent airports disabled.
    new Preferences(form).setRecentAirportsEnabled(false);
    JobFixture.pickAirport(form, form.findViewById(R.id.origin), "BOS");
    offers = originPickerOffers(form);
    assertFalse(offers, offers.contains("row: Previous selections"));
  }

  @Test
  public void upToThreeNearbyAirports() throws Exception {
    Activity form = AirShopHost.launch();
    form.findViewById(R.id.origin).performClick();
    IntentForResult toPicker = shadowOf(form).peekNextStartedActivityForResult();
    AirportSelection picker = JobFixture.next(form, AirportSelection.class);
    ((EditText) picker.findViewById(R.id.location_field)).setText("new york");
    // Rows: airport header, JFK, EWR, LGA, city header, New York.
    JobFixture.clickRow((ListView) picker.findViewById(R.id.location_list), 5);
    // Position 5 is the New York city row in the list above; clicking it makes the picker start
    // NearbyAirports for a result.
    IntentForResult toNearby = shadowOf(picker).peekNextStartedActivityForResult();
    NearbyAirports nearby = JobFixture.next(picker, NearbyAirports.class);

    // Show more stays offered after leaving the screen and coming back, which shows five again.
    nearby.findViewById(R.id.show_more).performClick();
    // Checked after returning, because the screen is rebuilt then and show more must still be on
    // offer.
    JobFixture.leaveAndComeBack(nearby);
    assertTrue(nearby.findViewById(R.id.show_more).isEnabled());

    // Rows: header, the city, header, then its airports nearest first; the first is checked.
    ListView airports = (ListView) nearby.findViewById(R.id.airports);
    // Row 3, the first airport, starts checked, so rows 4 and 5 bring the count to three and row 6
    // would be a fourth, which raises the limit dialog.
    JobFixture.clickRow(airports, 4);
    JobFixture.clickRow(airports, 5);
    JobFixture.clickRow(airports, 6);
    // Called before reading the latest dialog, so the work queued by the click on row 6 has run.
    JobFixture.idle();
    AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Three airport limit", shadowOf(limit).getTitle().toString());
    limit.dismiss();
    nearby.findViewById(R.id.done).performClick();
    JobFixture.giveBack(picker, toNearby, nearby);
    JobFixture.giveBack(form, toPicker, picker);

    String screen = AirShopHost.describe(form);
    assertTrue(screen, screen.contains("row: New York, NY\n"));
    // The order of the codes is not fixed here, only the three-code shape; the loop below checks
    // that each expected code appears.
    assertTrue(screen, screen.matches("(?s).*row: [A-Z]{3} or [A-Z]{3} or [A-Z]{3}\n.*"));
    for (String airport : new String[] {"JFK", "LGA", "EWR"}) {
      assertTrue(screen, screen.contains(airport));
    }
  }

  /**
   * A last known GPS fix is seeded before launch, so the location lookup that launching starts can
   * find it.
   */
  @Test
  public void nearestAirportFromTheDevice() throws Exception {
    // The device: GPS on, and a recent fix in Midtown Manhattan, nearest to LaGuardia.
    ShadowLocationManager device = shadowOf((LocationManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(40.75);
    fix.setLongitude(-73.99);
    fix.setAccuracy(50);
    fix.setTime(System.currentTimeMillis());
    device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

    Activity form = AirShopHost.launch();
    // Launching the form should start LocationService; the runner records that request but does
    // not run the service, so it is built and started by hand.
    Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
    // Flags 0 and start id 1, as for a first plain start.
    Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);

    form.findViewById(R.id.origin).performClick();
    IntentForResult toPicker = shadowOf(form).peekNextStartedActivityForResult();
    AirportSelection picker = JobFixture.next(form, AirportSelection.class);
    String list = AirShopHost.describe(picker);
    // The nearest airport is offered before anything is typed; row 0 is that header and row 1 is
    // LaGuardia.
    assertTrue(list, list.contains("row: Nearest airport\nrow: LaGuardia"));
    JobFixture.clickRow((ListView) picker.findViewById(R.id.location_list), 1);
    IntentForResult toNearby = shadowOf(picker).peekNextStartedActivityForResult();
    NearbyAirports nearby = JobFixture.next(picker, NearbyAirports.class);
    // Done accepts the nearby screen as opened, so only the picked airport goes back.
    nearby.findViewById(R.id.done).performClick();
    JobFixture.giveBack(picker, toNearby, nearby);
    JobFixture.giveBack(form, toPicker, picker);

    String screen = AirShopHost.describe(form);
    assertTrue(screen, screen.contains("row: LaGuardia"));
  }
}
