package com.evvitra.android.airshop.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.host.AirShopHost;
import com.evvitra.android.airshop.prefs.Preferences;
import com.evvitra.android.airshop.service.LocationService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Jobs 5-7: the origin picked on the search form by a typed prefix, nearby airports and the
 * device's location.
 */
@RunWith(RobolectricTestRunner.class)
public class FormPlacesJobsTest {

  /**
   * The screen the last click started for a result, built as Android starts it, with the screen
   * that asked for it stopped beneath.
   */
  static <T extends Activity> T follow(Activity from, IntentForResult[] request, Class<T> type) {
    request[0] = shadowOf(from).getNextStartedActivityForResult();
    assertEquals(type.getName(), request[0].intent.getComponent().getClassName());
    Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    instrumentation.callActivityOnPause(from);
    T started = Robolectric.buildActivity(type, request[0].intent).setup().get();
    instrumentation.callActivityOnStop(from);
    shadowOf(Looper.getMainLooper()).idle();
    return started;
  }

  /** Hands the finished screen's result back to the screen that asked for it, which comes back. */
  static void giveBack(Activity to, IntentForResult request, Activity finished) {
    assertTrue(finished.isFinishing());
    Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    instrumentation.callActivityOnRestart(to);
    instrumentation.callActivityOnStart(to);
    shadowOf(to).receiveResult(request.intent, shadowOf(finished).getResultCode(),
        shadowOf(finished).getResultIntent());
    instrumentation.callActivityOnResume(to);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Scrolls the row into view, as the user does, and taps it. */
  static void clickRow(AbsListView list, int position) {
    shadowOf(Looper.getMainLooper()).idle();
    if (position > list.getLastVisiblePosition()) {
      list.setSelection(position);
      shadowOf(Looper.getMainLooper()).idle();
    }
    list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
        list.getItemIdAtPosition(position));
  }

  /** Types the prefix in the origin picker, taps the row and keeps what the nearby screen offers. */
  private static void pickOrigin(Activity form, String prefix, int row) {
    form.findViewById(R.id.origin).performClick();
    IntentForResult[] toPicker = new IntentForResult[1];
    AirportSelection picker = follow(form, toPicker, AirportSelection.class);
    ((EditText) picker.findViewById(R.id.location_field)).setText(prefix);
    clickRow((ListView) picker.findViewById(R.id.location_list), row);
    IntentForResult[] toNearby = new IntentForResult[1];
    NearbyAirports nearby = follow(picker, toNearby, NearbyAirports.class);
    nearby.findViewById(R.id.done).performClick();
    giveBack(picker, toNearby[0], nearby);
    giveBack(form, toPicker[0], picker);
  }

  /** What the origin picker offers before anything is typed; the user then backs out. */
  private static String originPickerOffers(Activity form) {
    form.findViewById(R.id.origin).performClick();
    IntentForResult[] toPicker = new IntentForResult[1];
    AirportSelection picker = follow(form, toPicker, AirportSelection.class);
    String offers = AirShopHost.describe(picker);
    picker.finish();
    giveBack(form, toPicker[0], picker);
    return offers;
  }

  @Test
  public void originByTypedPrefix() throws Exception {
    Activity form = AirShopHost.launch();
    // Rows: airport header, BOS, MHT, city header, Boston.
    pickOrigin(form, "bos", 1);
    String screen = AirShopHost.describe(form);
    assertTrue(screen, screen.contains("row: Boston, MA\nrow: Logan International (BOS)\n"));
  }

  @Test
  public void picksAreOfferedAgainOnlyWhileRecentAirportsIsOn() throws Exception {
    Activity form = AirShopHost.launch();
    pickOrigin(form, "bos", 1);
    String offers = originPickerOffers(form);
    assertTrue(offers, offers.contains("row: Previous selections"));

    new Preferences(form).setRecentAirportsEnabled(false);
    pickOrigin(form, "bos", 1);
    offers = originPickerOffers(form);
    assertFalse(offers, offers.contains("row: Previous selections"));
  }

  @Test
  public void upToThreeNearbyAirports() throws Exception {
    Activity form = AirShopHost.launch();
    form.findViewById(R.id.origin).performClick();
    IntentForResult[] toPicker = new IntentForResult[1];
    AirportSelection picker = follow(form, toPicker, AirportSelection.class);
    ((EditText) picker.findViewById(R.id.location_field)).setText("new york");
    // Rows: airport header, JFK, EWR, LGA, city header, New York.
    clickRow((ListView) picker.findViewById(R.id.location_list), 5);
    IntentForResult[] toNearby = new IntentForResult[1];
    NearbyAirports nearby = follow(picker, toNearby, NearbyAirports.class);

    // Rows: header, the city, header, then its airports nearest first; the first is checked.
    ListView airports = (ListView) nearby.findViewById(R.id.airports);
    clickRow(airports, 4);
    clickRow(airports, 5);
    clickRow(airports, 6);
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Three airport limit", shadowOf(limit).getTitle().toString());
    limit.dismiss();
    nearby.findViewById(R.id.done).performClick();
    giveBack(picker, toNearby[0], nearby);
    giveBack(form, toPicker[0], picker);

    String screen = AirShopHost.describe(form);
    assertTrue(screen, screen.contains("row: New York, NY\n"));
    assertTrue(screen, screen.matches("(?s).*row: [A-Z]{3} or [A-Z]{3} or [A-Z]{3}\n.*"));
    for (String airport : new String[] {"JFK", "LGA", "EWR"}) {
      assertTrue(screen, screen.contains(airport));
    }
  }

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
    Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
    Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);

    form.findViewById(R.id.origin).performClick();
    IntentForResult[] toPicker = new IntentForResult[1];
    AirportSelection picker = follow(form, toPicker, AirportSelection.class);
    String list = AirShopHost.describe(picker);
    assertTrue(list, list.contains("row: Nearest airport\nrow: LaGuardia"));
    clickRow((ListView) picker.findViewById(R.id.location_list), 1);
    IntentForResult[] toNearby = new IntentForResult[1];
    NearbyAirports nearby = follow(picker, toNearby, NearbyAirports.class);
    nearby.findViewById(R.id.done).performClick();
    giveBack(picker, toNearby[0], nearby);
    giveBack(form, toPicker[0], picker);

    String screen = AirShopHost.describe(form);
    assertTrue(screen, screen.contains("row: LaGuardia"));
  }
}
