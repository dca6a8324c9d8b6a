/*
 * Reads and writes AirShop feature switches in the app's default SharedPreferences, using keys
 * prefixed with this class's package name. Static getters look up the preferences on each call.
 * Instance setters share one Editor created in the constructor and commit after each put. Enabling
 * current-location use also starts or stops LocationService. The previous-selections getter reads
 * the key that Preferences migrates to, not the prefixed one.
 */
package com.evvitra.android.airshop.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.service.LocationService;

/**
 * Manages AirShop preferences-related actions.
 */
public class AirShopPreferences {

  /**
   * Every key is namespaced by this package, e.g. SEARCH_HISTORY_ENABLED becomes
   * com.evvitra.android.airshop.prefs.search_history_enabled, so moving this class renames
   * every stored key.
   */
  private static final String TAG = Logging.createTag("AirShopPreferences");

  /**
   * Guards every Log call below; while false, both commit success and commit failure are silent.
   */
  private static final boolean DEBUG = false;

  private static final String PKG = AirShopPreferences.class.getPackage().getName();
  private Context context;
  private final SharedPreferences prefs;
  /**
   * One editor reused by every setter; each put is followed by commit, which writes synchronously
   * and returns false on failure.
   */
  private final SharedPreferences.Editor editor;

  /**
   * Prefix the specified key with com.pkg.name.
   * 
   * @param key the key to prefix
   * @return the prefixed key
   */
  private static String pkg(String key) {
    return PKG + "." + key;
  }

  // @formatter:off
  // ==================
  // Possible Keys
  // ==================

  public static final String SEARCH_HISTORY_ENABLED = pkg("search_history_enabled");
  public static final String SAVE_PREV_SELECTIONS = pkg("save_prev_selections");
  public static final String USE_CURRENT_LOCATION = pkg("use_current_location");

  // @formatter:on

  public AirShopPreferences(Context context) {
    this.context = context;
    this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    this.editor = prefs.edit();
  }

  public boolean searchHistoryEnabled() {
    // Defaults to true, so history counts as enabled until false has been stored.
    return prefs.getBoolean(SEARCH_HISTORY_ENABLED, true);
  }

  /**
   * Same read as the instance method, for callers that hold only a Context.
   */
  public static boolean searchHistoryEnabled(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getBoolean(SEARCH_HISTORY_ENABLED, true);
  }

  public void enableSearchHistory(boolean val) {
    editor.putBoolean(SEARCH_HISTORY_ENABLED, val);

    // A failed commit returns early, so the step for a disabled value below is skipped.
    if (!editor.commit()) {
      if (DEBUG) {
        Log.e(TAG, "enableSearchHistory(" + val + ") failed");
      }
      return;
    } else {
      if (DEBUG) {
        Log.d(TAG, "enableSearchHistory(" + val + ")");
      }
    }

    if (!val) {
      // TODO: Clear search history...
    }
  }

  public static boolean savePrevSelectionsEnabled(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Read where the settings screen writes it; Preferences migrated SAVE_PREV_SELECTIONS there.
    return prefs.getBoolean(Preferences.RECENT_AIRPORTS, true);
  }

  public static boolean useCurrentLocation(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // An absent key reads as true.
    return prefs.getBoolean(USE_CURRENT_LOCATION, true);
  }

  public void enableUseCurrentLocation(boolean val) {
    editor.putBoolean(USE_CURRENT_LOCATION, val);

    // Kept because the service decision depends on it: for example, val true with commit false
    // still stops the service.
    boolean committed = editor.commit();
    if (!committed) {
      if (DEBUG) {
        Log.e(TAG, "enableUseCurrentLocation(" + val + ") failed");
      }
    } else {
      if (DEBUG) {
        Log.d(TAG, "enableUseCurrentLocation(" + val + ")");
      }
    }

    // The service only keeps running when the setting was saved and enabled.
    if (committed && val) {
      Intent intent = new Intent(context, LocationService.class);
      context.startService(intent);
    } else {
      Intent intent = new Intent(context, LocationService.class);
      context.stopService(intent);
    }
  }

  /**
   * When val is true the commit result is ignored and nothing else follows; when false, a failed
   * commit returns early.
   */
  public void enablePreviousSelections(boolean val) {
    if (val) {
      editor.putBoolean(SAVE_PREV_SELECTIONS, true);
      editor.commit();

      if (DEBUG) {
        Log.d(TAG, "enablePreviousSelections(true)");
      }
    } else {
      editor.putBoolean(SAVE_PREV_SELECTIONS, false);

      if (!editor.commit()) {
        if (DEBUG) {
          Log.e(TAG, "enableSelectionCache(" + val + ") failed");
        }

        return;
      } else {
        if (DEBUG) {
          Log.d(TAG, "enableSelectionCache(" + val + ")");
        }
      }

      // TODO: Wipe location cache...
    }
  }
}
