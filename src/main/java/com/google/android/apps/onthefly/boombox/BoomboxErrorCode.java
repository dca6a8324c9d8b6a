package com.google.android.apps.onthefly.boombox;

/**
 * Codes in error result objects returned by Boombox.
 */
public enum BoomboxErrorCode {
  /**
   * Constants keep the exact lower-camel spelling of the code strings.
   */
  unknownSession, misroutedSession, qpxBusy, qpxTimeout
}
