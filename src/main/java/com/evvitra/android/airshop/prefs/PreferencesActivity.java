/*
 * Settings screen with toggles for search history, remembering airport selections and
 * nearest-airport lookup, plus rows that open system location settings and the privacy policy.
 * onCreate sets each toggle from the injected Preferences or from AirShopPreferences, then
 * attaches a click listener. Each listener flips its row, and turning an option off clears related
 * data. Search history asks for confirmation first when entries exist. Which location row appears
 * depends on whether the Google location settings panel is available. The footer shows the app
 * name with its version name and code.
 */
package com.evvitra.android.airshop.prefs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.activity.BaseActivity;
import com.evvitra.android.airshop.data.SalesCityDbAdapter;
import com.evvitra.android.airshop.data.SelectedAirportDbAdapter;
import com.evvitra.android.airshop.history.SearchContentProvider;
import com.evvitra.android.airshop.util.GoogleLocationSettings;
import com.evvitra.android.airshop.view.CheckableRelativeLayout;

public class PreferencesActivity extends BaseActivity {

  private static final String TAG = Logging.createTag("PrefrencesActivity");

  /**
   * Row views used as checkboxes; each listener reads isChecked to choose the direction and sets
   * the new state after saving.
   */
  private CheckableRelativeLayout searchHistoryEnabled;
  private CheckableRelativeLayout previousAirportSelections;
  private CheckableRelativeLayout findNearestAirport;
  private CheckableRelativeLayout locationSettings;
  private CheckableRelativeLayout privacyPolicy;

  /**
   * Content URI of saved searches, queried to count entries before history is disabled.
   */
  private Uri searchUri;

  private Preferences prefs;

  /**
   * Setter injection: onCreate reads prefs, so it must be set before onCreate reaches its first
   * prefs call, or a NullPointerException follows.
   */
  @Inject public void setPreferences( Preferences prefs ) {
      this.prefs = prefs;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.settings);

    searchUri = SearchContentProvider.getSearchUri();

    searchHistoryEnabled = (CheckableRelativeLayout) findViewById(R.id.search_history_enabled);
    searchHistoryEnabled.setChecked(prefs.isSearchHistoryEnabled());
    searchHistoryEnabled.setOnClickListener(onClickSearchHistory);

    previousAirportSelections = (CheckableRelativeLayout) findViewById(R.id.save_prev_selections_enabled);
    previousAirportSelections.setChecked(prefs.isRecentAirportsEnabled());
    previousAirportSelections.setOnClickListener(onClickPreviousSelections);

    findNearestAirport = (CheckableRelativeLayout) findViewById(R.id.find_nearest_airports);
    // Reads the package-prefixed key through AirShopPreferences rather than
    // Preferences.USE_LOCATION.
    findNearestAirport.setChecked(AirShopPreferences.useCurrentLocation(this));
    findNearestAirport.setOnClickListener(onClickFindNearestAirport);

    locationSettings = (CheckableRelativeLayout) findViewById(R.id.location_settings);
    locationSettings.setOnClickListener(onClickLocationSettings);

    privacyPolicy = (CheckableRelativeLayout) findViewById(R.id.privacy_policy);
    privacyPolicy.setOnClickListener(onClickPrivacyPolicy);

    // With the Google panel available, the in-app toggle is hidden and the recent-airports row
    // takes the bottom background; otherwise it takes the middle background.
    if (GoogleLocationSettings.isAvailable(this)) {
      locationSettings.setVisibility(View.VISIBLE);
      findNearestAirport.setVisibility(View.GONE);
      previousAirportSelections.setBackgroundResource(R.drawable.list_bottom_no_check_highlight);
    }
    else {
      locationSettings.setVisibility(View.GONE);
      findNearestAirport.setVisibility(View.VISIBLE);
      previousAirportSelections.setBackgroundResource(R.drawable.list_middle_no_check_highlight);
    }

    // If the app's own package cannot be found, this is only logged and the version text keeps
    // whatever the layout set.
    try {
      PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
      String appName = getString(R.string.app_name);
      String versionName = pi.versionName;
      int versionCode = pi.versionCode;
      TextView versionInfo = (TextView) findViewById(R.id.app_version_info);
      versionInfo.setText(appName + " / " + versionName + " (" + versionCode + ")");
    }
    catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Failed to locate package info.", e);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    // Hides the settings entry while on the settings screen; the null check covers menus without
    // that item.
    MenuItem settingsItem = menu.findItem(R.id.menu_item_settings);
    if (settingsItem != null) {
      settingsItem.setVisible(false);
    }
    // Returning true lets the menu be displayed.
    return true;
  }

  View.OnClickListener onClickSearchHistory = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (searchHistoryEnabled.isChecked()) {
        // Only the count is needed, so only _id is projected, and the cursor is closed straight
        // after.
        Cursor c = getContentResolver().query(searchUri, new String[]{"_id"}, null, null, null);
        int count = c.getCount();
        c.close();

        // With nothing stored there is nothing to warn about, so history is turned off without a
        // dialog.
        if (count == 0) {
          prefs.setSearchHistoryEnabled(false);
          searchHistoryEnabled.setChecked(false);
        } else {
          new AlertDialog.Builder(PreferencesActivity.this)
                  .setMessage(R.string.search_history_clear)
                  .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                      di.dismiss();
                      // Disabling through Preferences also deletes all saved searches once the
                      // commit succeeds, which the toast then reports.
                      prefs.setSearchHistoryEnabled(false);
                      searchHistoryEnabled.setChecked(false);
                      Toast.makeText(PreferencesActivity.this, R.string.search_history_cleared, Toast.LENGTH_SHORT).show();
                    }
                  })
                  .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                      // Declining leaves both the preference and the checkbox unchanged.
                      di.dismiss();
                    }
                  }).create().show();
        }
      } else {
        // Re-enabling needs no confirmation because no data is removed.
        prefs.setSearchHistoryEnabled(true);
        searchHistoryEnabled.setChecked(true);
      }
    }
  };

  View.OnClickListener onClickPreviousSelections = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (previousAirportSelections.isChecked()) {

        // Preferences already clears selected airports when this commit succeeds; the block below
        // clears them again along with sales cities, whether or not the commit worked.
        prefs.setRecentAirportsEnabled(false);
        previousAirportSelections.setChecked(false);

        SalesCityDbAdapter salesCities = new SalesCityDbAdapter(PreferencesActivity.this);
        SelectedAirportDbAdapter airportSelections = new SelectedAirportDbAdapter(PreferencesActivity.this);

        try {
          salesCities.open().clear();
          airportSelections.open().clear();
        } finally {
          // Both adapters are closed in finally, so a failed clear does not leave a database open.
          salesCities.close();
          airportSelections.close();
        }

      } else {
        prefs.setRecentAirportsEnabled(true);
        previousAirportSelections.setChecked(true);
      }
    }
  };

  View.OnClickListener onClickFindNearestAirport = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The new state is the inverse of the current check, and the row is set to it even if the
      // save fails.
      boolean use = !findNearestAirport.isChecked();
      // A short-lived AirShopPreferences commits the value and starts or stops LocationService to
      // match.
      new AirShopPreferences(PreferencesActivity.this).enableUseCurrentLocation(use);
      findNearestAirport.setChecked(use);
    }
  };

  View.OnClickListener onClickLocationSettings = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
    // Intent for the system panel supplied by GoogleLocationSettings; this row is visible only
    // when that panel is available.
    Intent locationSettingsIntent = GoogleLocationSettings.getSettingsPanelIntent();
      startActivity(locationSettingsIntent);
    }
  };

  View.OnClickListener onClickPrivacyPolicy = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The URL comes from string resources and opens in whichever app handles ACTION_VIEW for it.
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.legal_url)));
      startActivity(i);
    }
  };
}
