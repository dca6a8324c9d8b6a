/*
 * Each test launches a fresh SearchActivity in @Before. Most tests open a picker by tapping a form
 * row, which records the started intent in request so that JobFixture.giveBack can return the
 * picker's result to the form. Passenger steppers are driven by row index, and the alert dialogs
 * they raise are read and then cleared. The checks look at the described screen text, the selected
 * state of controls, the parameters JSON and the saved parameters file. Menu items that restart
 * the singleTop SearchActivity are delivered back to the same form through pause, onNewIntent and
 * resume.
 */
package com.evvitra.android.airshop.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evvitra.android.airshop.JobFixture;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.RangeBar;
import com.evvitra.android.airshop.SegmentControl;
import com.evvitra.android.airshop.host.AirShopHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Passengers, cabin, more options and reset, each from the search form.
 */
@RunWith(RobolectricTestRunner.class)
public class FormOptionsJobsTest {
  /**
   * Row positions in the picker's ptcs list; rows 2 and 3 are not used here.
   */
  private static final int ADULTS = 0;
  private static final int YOUTHS = 1;
  private static final int INFANTS_IN_LAP = 4;

  private SearchActivity form;
  /**
   * Overwritten by each pick, so every giveBack must come after the pick whose request it answers.
   */
  private IntentForResult request;

  @Before
  public void launch() throws Exception {
    form = (SearchActivity) AirShopHost.launch();
  }

  /** Taps a row of the form and opens the screen it asks for. */
  private <T extends Activity> T pick(int row, Class<T> type) {
    form.findViewById(row).performClick();
    // Peeking leaves the started activity queued for JobFixture.next to take.
    request = shadowOf(form).peekNextStartedActivityForResult();
    return JobFixture.next(form, type);
  }

  private static void step(Activity picker, int row, boolean up) {
    ViewGroup rows = (ViewGroup) picker.findViewById(R.id.ptcs);
    ViewGroup stepper = (ViewGroup) rows.getChildAt(row).findViewById(R.id.stepper);
    // The stepper's child 2 steps up and child 0 steps down.
    stepper.getChildAt(up ? 2 : 0).performClick();
  }

  /** Closes the dialog the last step raised and returns its title. */
  private static String dialogTitle() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    String title = String.valueOf(shadowOf(dialog).getTitle());
    dialog.dismiss();
    // Resetting clears the latest dialog, so the next call sees only a dialog raised after this
    // one.
    ShadowAlertDialog.reset();
    return title;
  }

  @Test
  public void passengersStayWithinTheLimits() {
    Activity picker = pick(R.id.passengers, PassengerSelection.class);
    // The form starts with one adult (the final screen still shows "1 adult"), so stepping that
    // adult down would leave nobody.
    step(picker, ADULTS, false);
    assertEquals("Too few passengers", dialogTitle());
    step(picker, INFANTS_IN_LAP, true);
    step(picker, INFANTS_IN_LAP, true);
    // The first infant in lap is accepted with one adult, and the second is refused.
    assertEquals("Not enough laps", dialogTitle());
    // The adult's minus would take the infant in lap too, leaving nobody.
    step(picker, ADULTS, false);
    assertEquals("Too few passengers", dialogTitle());
    // Eight presses with one adult and one infant in lap: the screen ends with 7 youths, so the
    // eighth press is the one refused.
    for (int i = 0; i < 8; i++) {
      step(picker, YOUTHS, true);
    }
    assertEquals("Too many passengers", dialogTitle());
    picker.findViewById(R.id.done).performClick();
    JobFixture.giveBack(form, request, picker);

    String screen = AirShopHost.describe(form);
    // All the counts are one multi-line text, so they share a single "row:" prefix.
    assertTrue(screen, screen.contains("row: 1 adult\n7 youths\n1 infant in lap\n"));
  }

  @Test
  public void passengerCountsOutliveTheirScreenBeingRecreated() {
    Activity picker = pick(R.id.passengers, PassengerSelection.class);
    // As when Android recreates the screen, its intent and saved state come back from a parcel.
    Parcel parcel = Parcel.obtain();
    // The intent is parcelled before the step, so only the saved state carries the added youth.
    parcel.writeParcelable(request.intent, 0);
    step(picker, YOUTHS, true);
    Bundle saved = new Bundle();
    InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(picker, saved);
    parcel.writeBundle(saved);
    parcel.setDataPosition(0);
    Intent intent = parcel.readParcelable(Intent.class.getClassLoader());
    Bundle restored = parcel.readBundle(PassengerSelection.class.getClassLoader());
    parcel.recycle();

    Activity recreated =
        Robolectric.buildActivity(PassengerSelection.class, intent).setup(restored).get();
    recreated.findViewById(R.id.done).performClick();
    JobFixture.giveBack(form, request, recreated);
    String screen = AirShopHost.describe(form);
    assertTrue(screen, screen.contains("row: 1 adult\n1 youth\n"));
  }

  @Test
  public void cabinIsChosenInTheForm() {
    SegmentControl cabins = (SegmentControl) form.findViewById(R.id.cabin_buttons);
    // Child 1 is the cabin that the parameters JSON then names as BUSINESS.
    cabins.getChildAt(1).performClick();

    assertTrue(cabins.isSelected(1));
    assertTrue(form.getParametersAsJson(), form.getParametersAsJson().contains("BUSINESS"));
  }

  @Test
  public void moreOptionsAreSetThenDiscarded() {
    form.findViewById(R.id.more_options_button).performClick();
    JobFixture.idle();

    Activity times = pick(R.id.times, TimeSelection.class);
    View outbound = times.findViewById(R.id.time_range_1);
    RangeBar bar = (RangeBar) outbound.findViewById(R.id.times_range);
    // A tap a quarter along the bar moves the earliest time.
    bar.dispatchTouchEvent(
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 4, 1, 0));
    // Read after the tap, so the form's "Outbound:" row is checked against whatever range the bar
    // now shows.
    String range = ((TextView) outbound.findViewById(R.id.times_range_description)).getText()
        .toString();
    times.findViewById(R.id.done).performClick();
    JobFixture.giveBack(form, request, times);

    form.findViewById(R.id.one_stop_text).performClick();
    form.findViewById(R.id.airport_changes).performClick();
    form.findViewById(R.id.interline).performClick();
    // Each control is tapped once; the checks below show the three checkboxes ending unchecked and
    // "one stop" selected.
    form.findViewById(R.id.seat_availability).performClick();

    CurrencySelection currency = pick(R.id.currency, CurrencySelection.class);
    ListView currencies = currency.getListView();
    // EUR is found by the adapter item's text, not by a fixed position.
    for (int i = 0; i < currencies.getAdapter().getCount(); i++) {
      if (String.valueOf(currencies.getAdapter().getItem(i)).equals("EUR")) {
        shadowOf(currencies).performItemClick(i);
        break;
      }
    }
    currency.findViewById(R.id.done).performClick();
    JobFixture.giveBack(form, request, currency);

    SalesCitySelection salesCity = pick(R.id.sales_city, SalesCitySelection.class);
    salesCity.locationText.setText("lond");
    // After "lond" is typed, item 0 is the first offered match.
    shadowOf(salesCity.getListView()).performItemClick(0);
    JobFixture.giveBack(form, request, salesCity);
    // The city chosen is offered again under "Previous selections" (row 0).
    salesCity = pick(R.id.sales_city, SalesCitySelection.class);
    String offered = AirShopHost.describe(salesCity);
    assertTrue(offered,
        offered.contains("row: Previous selections\nrow: London, United Kingdom (LON)\n"));
    // Row 0 is the disabled "Previous selections" heading, so the remembered city is picked at
    // position 1.
    assertFalse(salesCity.getListView().getAdapter().isEnabled(0));
    shadowOf(salesCity.getListView()).performItemClick(1);
    JobFixture.giveBack(form, request, salesCity);

    String screen = AirShopHost.describe(form);
    assertTrue(screen, screen.contains("row: Outbound: " + range + "\n"));
    assertTrue(screen, screen.contains("row: Euros (€)\n"));
    assertTrue(screen, screen.contains("row: London, United Kingdom (LON)\n"));
    assertFalse(((CheckBox) form.findViewById(R.id.allow_airport_change)).isChecked());
    assertFalse(((CheckBox) form.findViewById(R.id.allow_multi_airline)).isChecked());
    assertFalse(((CheckBox) form.findViewById(R.id.check_availability)).isChecked());
    assertTrue(form.findViewById(R.id.one_stop_text).isSelected());
    assertFalse(form.findViewById(R.id.two_stops_text).isSelected());

    form.findViewById(R.id.more_options_button).performClick();
    // With extra options set, tapping the button again asks before discarding them rather than
    // closing them outright.
    AlertDialog discard = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Discard extra options?", String.valueOf(shadowOf(discard).getMessage()));
    discard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    JobFixture.idle();

    screen = AirShopHost.describe(form);
    assertTrue(screen, screen.contains("row: More options\n"));
    assertFalse(screen, screen.contains("London"));
    assertFalse(form.getParameters().hasAdvancedOptions());
  }

  /** Chooses a menu item; SearchActivity is singleTop, so its intent comes back to this form. */
  private void menu(int item) {
    assertTrue(shadowOf(form).clickMenuItem(item));
    Intent intent = shadowOf(form).getNextStartedActivity();
    assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
    // Pause, new intent, then resume is the order a singleTop activity on top receives a repeated
    // start.
    Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    instrumentation.callActivityOnPause(form);
    instrumentation.callActivityOnNewIntent(form, intent);
    instrumentation.callActivityOnResume(form);
    JobFixture.idle();
  }

  @Test
  public void startOverKeepsTheFormAndResetClearsIt() throws Exception {
    SegmentControl cabins = (SegmentControl) form.findViewById(R.id.cabin_buttons);
    // Child 2 should survive "start over"; after a reset, child 0 is selected and the stops row is
    // back at "no limit".
    cabins.getChildAt(2).performClick();
    form.findViewById(R.id.more_options_button).performClick();
    form.findViewById(R.id.nonstop_text).performClick();

    menu(R.id.menu_item_start_over);
    assertTrue(cabins.isSelected(2));
    assertTrue(form.getParameters().hasAdvancedOptions());

    menu(R.id.menu_item_reset);
    assertTrue(cabins.isSelected(0));
    assertTrue(form.findViewById(R.id.no_limit_text).isSelected());
    assertFalse(form.getParameters().hasAdvancedOptions());
    // After the reset, the form's intent no longer carries the reset extra.
    assertFalse(form.getIntent().hasExtra(SearchActivity.EXTRA_RESET_STATE));

    // What is chosen after a reset is still saved when the form stops.
    cabins.getChildAt(1).performClick();
    Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    instrumentation.callActivityOnPause(form);
    // The file exists and holds the BUSINESS cabin only after pause and stop have run, so the save
    // happens on that path even after a reset.
    instrumentation.callActivityOnStop(form);
    File saved = new File(form.getFilesDir(), SearchActivity.PARAMETERS_FILE);
    assertTrue(saved.exists());
    String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
    assertTrue(json, json.contains("\"BUSINESS\""));
  }
}
