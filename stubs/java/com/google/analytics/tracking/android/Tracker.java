/*
 * Stand-in for Google Analytics v2's Tracker (com.google.analytics.tracking.android), which no
 * registry here serves. Plain: it keeps and sends nothing; only the members the app calls.
 */
package com.google.analytics.tracking.android;

public class Tracker {

  public void setCustomDimension(int index, String value) {
  }

  public void sendView(String appScreen) {
  }

  public void sendEvent(String category, String action, String label, Long value) {
  }

  public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
  }

  public void sendException(String threadName, Throwable exception, boolean fatal) {
  }
}
