package com.evvitra.android.airshop;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.apps.onthefly.boombox.Connection;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * An enumeration of itinerary warnings related to their associated
 * connections.
 */
public enum Warning {

	/** Itinerary includes an overnight flight. */
	OvernightFlight(R.drawable.overnight, "Overnight"),

	/** Connection bears substantial risk of being missed. */
	RiskyConnection(R.drawable.risky_connection, "Risky connection"),

	/** Not enough time to make connection. */
	ShortConnection(R.drawable.short_connection, "Short connection"),

	/** Significant amount of time between flights. */
	LongLayover(R.drawable.long_layover, "Long layover");

	/** Maps from connection warnings to our warnings. */
	private static final Map<Connection.Warning, Warning> MAP =
			ImmutableMap.<Connection.Warning, Warning> builder()
					.put(Connection.Warning.overnight, OvernightFlight)
					.put(Connection.Warning.riskyConnection, RiskyConnection)
					.put(Connection.Warning.tightConnection, ShortConnection)
					.put(Connection.Warning.longLayover, LongLayover).build();

	/** Converts from a connection warning to our warning. */
	public static Warning fromConnection(Connection.Warning warning) {
		// Returns null for any connection warning not listed in MAP.
		return MAP.get(warning);
	}

	private final String description;

	private final int drawableResource;

	private Warning(int drawableResource, String description) {
		this.description = description;
		this.drawableResource = drawableResource;
	}

	@Override
	public String toString() {
		// The description doubles as the display label.
		return description;
	}

	public Drawable getImage(Context context) {
		return context.getResources().getDrawable(drawableResource);
	}

}
