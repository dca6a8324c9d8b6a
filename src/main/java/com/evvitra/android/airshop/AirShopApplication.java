/*
 * Sets up process-wide state at app start: registers the modules array with Bootstrap, initializes
 * time zone data, caches the connectivity service and stores the screen density in the static
 * scale field. isConnected relies on onCreate having run first.
 */
package com.evvitra.android.airshop;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.evvitra.android.airshop.config.Bootstrap;
import com.evvitra.android.airshop.util.FastDateTimeZones;

public class AirShopApplication extends Application {
  private ConnectivityManager connectionManager;

  static float scale;

  private static final boolean DEBUG = false;

  @Override
  public void onCreate() {
    super.onCreate();
    Bootstrap.setModulesResourceId(R.array.modules);
    FastDateTimeZones.initialize();
    connectionManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    lookupDensity();
  }

  private void lookupDensity() {
    DisplayMetrics dm = getResources().getDisplayMetrics();
    scale = dm.density;
  }

  public boolean isConnected() {
    NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
    // A null result means no active network, which counts as disconnected.
    return networkInfo != null && networkInfo.isConnected();
  }
}
