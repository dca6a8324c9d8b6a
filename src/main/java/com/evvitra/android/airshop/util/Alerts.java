package com.evvitra.android.airshop.util;

import android.app.Activity;

import com.evvitra.android.airshop.service.SearchErrorEvent;

/**
 * Small alert dialogs shown outside a search's own error handling.
 */
public class Alerts {

  private Alerts() {
  }

  /**
   * Tells the user that a network connection is needed. The only button dismisses the dialog, so
   * the user stays on the current screen.
   */
  public static void showConnectivityDialog(Activity activity) {
    new ErrorDialogBuilder(activity, new SearchErrorEvent(SearchErrorEvent.Code.CONNECTION_REQUIRED))
        .setIgnorable(true)
        .build()
        .show();
  }
}
