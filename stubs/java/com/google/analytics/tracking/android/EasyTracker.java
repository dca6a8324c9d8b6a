/*
 * Stand-in for Google Analytics v2's EasyTracker (com.google.analytics.tracking.android), which no
 * registry here serves. Plain: one instance, it tracks and dispatches nothing; only the members the
 * app calls.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {

  private static final EasyTracker INSTANCE = new EasyTracker();

  private EasyTracker() {
  }

  public static EasyTracker getInstance() {
    return INSTANCE;
  }

  public void activityStart(Activity activity) {
  }

  public void activityStop(Activity activity) {
  }

  public void dispatch() {
  }
}
