/*
 * Declares loading of airline icons by code at one of three sizes, singly or as a group, delivered
 * to a ContentHandler.
 */
package com.evvitra.android.airshop.content;

import android.graphics.drawable.Drawable;

public interface AirlineIconCache {
  public static enum Size {
    SMALL,
    MEDIUM,
    LARGE
  }

  void loadIcon(Size size, String airlineCode, ContentHandler<Drawable> callback);
  void loadIcons(Size size, Iterable<String> airlineCodes, ContentHandler<Drawable> callback);
}
