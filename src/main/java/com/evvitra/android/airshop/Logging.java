/*
 * Holds the log tag prefix and debug switches; createTag prefixes a class name, so "Foo" becomes
 * "onthefly.Foo".
 */
package com.evvitra.android.airshop;

public class Logging {
  public static final String TAG_PREFIX = "onthefly";

  public static final boolean DEBUG_BUS_EVENTS = false;
  public static final boolean DEBUG_UPDATES_DB = false;

  /** Prevent construction of a utility class. */
  private Logging() {
  }

  public static String createTag(String className) {
    return TAG_PREFIX + '.' + className;
  }
}
