/*
 * Maps each of four connection warnings (overnight, risky, tight connection, long layover) to a
 * drawable ID in a standard and a small size. Each map also has a Function view built with
 * Functions.forMap, which throws IllegalArgumentException for a warning missing from the map.
 */
package com.evvitra.android.airshop.slice;

import com.google.android.apps.onthefly.boombox.Connection;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableMap;
import com.evvitra.android.airshop.R;

public class WarningIcons {

  /**
   * Protected so the class holds only static tables yet can still be subclassed.
   */
  protected WarningIcons() {}

  // Maps connection warnings to icon drawable IDs.
  public static final ImmutableMap<Connection.Warning, Integer> STANDARD =
      ImmutableMap.<Connection.Warning, Integer>builder()
          .put(Connection.Warning.overnight, R.drawable.overnight)
          .put(Connection.Warning.riskyConnection, R.drawable.risky_connection)
          .put(Connection.Warning.tightConnection, R.drawable.short_connection)
          .put(Connection.Warning.longLayover, R.drawable.long_layover)
          .build();
  /**
   * Function view of STANDARD, for use where a lookup function is needed.
   */
  public static final Function<Connection.Warning, Integer> standardSize =
      Functions.forMap(STANDARD);

  /**
   * Same keys as STANDARD, using the small drawable variants.
   */
  public static final ImmutableMap<Connection.Warning, Integer> SMALL =
      ImmutableMap.<Connection.Warning, Integer>builder()
          .put(Connection.Warning.overnight, R.drawable.overnight_small)
          .put(Connection.Warning.riskyConnection, R.drawable.risky_connection_small)
          .put(Connection.Warning.tightConnection, R.drawable.short_connection_small)
          .put(Connection.Warning.longLayover, R.drawable.long_layover_small)
          .build();
  /**
   * Function view of SMALL; like standardSize, it fails on unmapped warnings.
   */
  public static final Function<Connection.Warning, Integer> smallSize = Functions.forMap(SMALL);
}
