package com.evvitra.android.airshop.util;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The device's location setting: whether location may be used, and the system screen that changes
 * it.
 */
public class GoogleLocationSettings {

  private GoogleLocationSettings() {
  }

  /**
   * True when the device has a location settings screen to open.
   */
  public static boolean isAvailable(Context context) {
    return getSettingsPanelIntent().resolveActivity(context.getPackageManager()) != null;
  }

  public static Intent getSettingsPanelIntent() {
    return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
  }

  /**
   * 1 when a GPS or network location provider is turned on, else 0.
   */
  public static int getUseLocationForServices(Context context) {
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    boolean enabled = lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    return enabled ? 1 : 0;
  }
}
