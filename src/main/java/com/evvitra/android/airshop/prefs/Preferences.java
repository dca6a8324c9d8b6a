/*
 * Holds the app's three feature switches for search history, location use and recent airports,
 * stored under short keys in the default SharedPreferences. Guice builds one shared instance, and
 * its constructor first migrates values from the older package-prefixed keys. Each setter commits
 * the new value; only if the commit succeeds and the value is false does it run a cleanup. The
 * cleanups delete search history, send a disable request to LocationService, or clear saved
 * airport selections. Location use is read from the system setting, not from the stored value.
 */
package com.evvitra.android.airshop.prefs;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.evvitra.android.airshop.data.SelectedAirportDbAdapter;
import com.evvitra.android.airshop.history.SearchContentProvider;
import com.evvitra.android.airshop.service.LocationService;
import com.evvitra.android.airshop.util.GoogleLocationSettings;

/**
 * AirShop-specific preferences.
 */
@Singleton
public class Preferences {
    public static final String SEARCH_HISTORY = "search_history";
    private static final String OLD_SEARCH_HISTORY_ENABLED = "com.evvitra.android.airshop.prefs.search_history_enabled";
    public static final String USE_LOCATION = "use_location";
    private static final String OLD_USE_CURRENT_LOCATION = "com.evvitra.android.airshop.prefs.use_current_location";
    public static final String RECENT_AIRPORTS = "recent_airports";
    private static final String OLD_SAVE_PREV_SELECTIONS = "com.evvitra.android.airshop.prefs.save_prev_selections";

    /**
     * Written in the same commit as the migrated values; once true, upgradeIfNeeded does nothing.
     */
    private static final String PREFERENCES_MIGRATED_FROM_V1 = "preferences_migrated_from_v1";

    private Context context;
    private Uri searchUri;
    private final SharedPreferences prefs;

    @Inject
    public Preferences(Context context) {
        this.context = context;
        this.searchUri = SearchContentProvider.getSearchUri();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        upgradeIfNeeded();
    }

    public boolean isSearchHistoryEnabled() {
        return prefs.getBoolean(SEARCH_HISTORY, true);
    }

    public void setSearchHistoryEnabled(boolean val) {
        if( prefs.edit().putBoolean(SEARCH_HISTORY, val).commit() ) {
            if( val == false ) {
                ContentResolver cr = context.getContentResolver();
                // A null selection deletes every row under the search URI.
                cr.delete(searchUri, null, null);
            }
        }
    }



    public boolean isUseLocationEnabled() {
        // Does not read USE_LOCATION, although setUseLocationEnabled writes that key.
        int setting = GoogleLocationSettings.getUseLocationForServices(context);
        // 1 means the user allows location use for services
        return setting == 1;
    }



    public void setUseLocationEnabled(boolean val) {
        if( prefs.edit().putBoolean(USE_LOCATION, val).commit() ) {
            if( val == false ) {
                // Delivers a disable_location action to LocationService through startService; the
                // service is not stopped here.
                Intent intent = new Intent("disable_location", null, context, LocationService.class);
                context.startService(intent);
            }
        }
    }



    public boolean isRecentAirportsEnabled() {
        return prefs.getBoolean(RECENT_AIRPORTS, true);
    }

    public void setRecentAirportsEnabled(boolean val) {
        if( prefs.edit().putBoolean(RECENT_AIRPORTS, val).commit() ) {
            if( val == false ) {
                SelectedAirportDbAdapter db = new SelectedAirportDbAdapter(context);
                try {
                    db.open();
                    db.clear();
                } finally {
                    db.close();
                }
            }
        }
    }

    private void upgradeIfNeeded() {
        // A missing flag reads as false, so a fresh install also runs the migration once.
        if( prefs.getBoolean(PREFERENCES_MIGRATED_FROM_V1, false) == false ) {
            // Old values default to true, so an install that never set them ends with both new
            // switches true; the old location key is removed without being copied.
            final boolean searchHistoryEnabled = prefs.getBoolean(OLD_SEARCH_HISTORY_ENABLED, true);
            final boolean recentAirportsEnabled = prefs.getBoolean(OLD_SAVE_PREV_SELECTIONS, true);

            // One commit applies the removals, the new values and the flag together; if it fails,
            // the flag stays unset and migration runs again on the next construction.
            prefs.edit()
                .remove(OLD_SAVE_PREV_SELECTIONS)
                .remove(OLD_SEARCH_HISTORY_ENABLED)
                .remove(OLD_USE_CURRENT_LOCATION)
                .putBoolean(SEARCH_HISTORY, searchHistoryEnabled)
                .putBoolean(RECENT_AIRPORTS, recentAirportsEnabled)
                .putBoolean(PREFERENCES_MIGRATED_FROM_V1, true)
                .commit();
        }
    }
}
