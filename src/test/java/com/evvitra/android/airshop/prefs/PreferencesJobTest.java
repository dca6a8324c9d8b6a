/*
 * Opens preferences from the search form's menu and works each setting with Robolectric. One saved
 * search is put in through the content provider first, so turning history off can be seen to
 * delete it. The test flips the toggles, follows the privacy link and goes back. It then reopens
 * the screen with a location-settings activity registered on the package manager, to check that
 * the toggles were kept and that the location row replaces the nearest-airport row.
 */
package com.evvitra.android.airshop.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.provider.Settings;
import android.view.View;

import com.evvitra.android.airshop.JobFixture;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.history.SearchContentProvider;
import com.evvitra.android.airshop.history.SearchDatabase;
import com.evvitra.android.airshop.host.AirShopHost;
import com.evvitra.android.airshop.view.CheckableRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Preferences, opened from the search form's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesJobTest {

  private static PreferencesActivity open(Activity form) {
    // Fails at once if the settings menu item is not handled; otherwise the screen that click
    // started is returned.
    assertTrue(shadowOf(form).clickMenuItem(R.id.menu_item_settings));
    return JobFixture.next(form, PreferencesActivity.class);
  }

  private static boolean checked(Activity settings, int row) {
    // The row with the given id must be a CheckableRelativeLayout, whose checked state stands for
    // the setting.
    return ((CheckableRelativeLayout) settings.findViewById(row)).isChecked();
  }

  @Test
  public void settingsAreChangedAndKept() throws Exception {
    Activity form = AirShopHost.launch();
    ContentValues search = new ContentValues();
    search.put(SearchDatabase.Tables.Search.INPUT_JSON, "{}");
    // One saved search, with an empty JSON input, gives the clear below a row to delete, so a
    // count of zero shows that the clear worked.
    form.getContentResolver().insert(SearchContentProvider.getSearchUri(), search);

    PreferencesActivity settings = open(form);
    String screen = AirShopHost.describe(settings);
    assertTrue(screen, screen.contains("row: AirShop / 1.0 (1)\n"));
    assertTrue(checked(settings, R.id.search_history_enabled));
    assertTrue(checked(settings, R.id.find_nearest_airports));
    // Hidden because nothing on the device resolves the location settings action yet; the second
    // half registers a handler and then expects the reverse.
    assertEquals(View.GONE, settings.findViewById(R.id.location_settings).getVisibility());

    settings.findViewById(R.id.search_history_enabled).performClick();
    AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
    // Unchecking history asks for confirmation first; only the positive button clears.
    clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Lets the clear finish before the toast and the table are checked.
    JobFixture.idle();
    assertEquals("Search history cleared", ShadowToast.getTextOfLatestToast());
    Cursor saved = settings.getContentResolver()
        .query(SearchContentProvider.getSearchUri(), null, null, null, null);
    assertEquals(0, saved.getCount());
    saved.close();

    settings.findViewById(R.id.save_prev_selections_enabled).performClick();
    settings.findViewById(R.id.find_nearest_airports).performClick();
    // Read back from storage, not from the view, so it shows the click was saved.
    assertFalse(AirShopPreferences.useCurrentLocation(settings));

    settings.findViewById(R.id.privacy_policy).performClick();
    Intent policy = shadowOf(settings).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, policy.getAction());
    // The privacy row opens the app's legal_url string in a viewer activity.
    assertEquals(settings.getString(R.string.legal_url), policy.getDataString());

    // Back leads to the form.
    JobFixture.back(settings, form);
    // Going back finishes the settings screen rather than starting the form again.
    assertTrue(settings.isFinishing());
    screen = AirShopHost.describe(form);
    assertTrue(screen, screen.contains("row: Search\n"));

    // With a location settings screen on the device, its row replaces the nearest-airport row.
    ResolveInfo panel = new ResolveInfo();
    panel.activityInfo = new ActivityInfo();
    panel.activityInfo.packageName = "android";
    panel.activityInfo.name = "LocationSettings";
    shadowOf(form.getPackageManager())
        .addResolveInfoForIntent(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), panel);
    settings = open(form);
    assertFalse(checked(settings, R.id.search_history_enabled));
    assertFalse(checked(settings, R.id.save_prev_selections_enabled));
    // Still stored as off even though its row is now hidden.
    assertFalse(checked(settings, R.id.find_nearest_airports));
    assertEquals(View.GONE, settings.findViewById(R.id.find_nearest_airports).getVisibility());
    settings.findViewById(R.id.location_settings).performClick();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
        shadowOf(settings).getNextStartedActivity().getAction());
  }
}
