/*
 * Builds, once per instance, a label for each of six passenger types from string and plural
 * resources. The map keeps the order they were added in, so callers see adult, youth, child,
 * senior, then the two infant types.
 */
package com.evvitra.android.airshop;

import android.app.Application;
import android.content.res.Resources;

import com.google.android.apps.onthefly.boombox.input.PassengerType;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StandardPassengerTypes extends PassengerTypes {

	private final Map<PassengerType, PassengerLabel> types;

	@Inject
	public StandardPassengerTypes(Application application) {
		// Delegates to the Resources constructor, which can also be called directly with a
		// Resources object.
		this(application.getResources());
	}

	public StandardPassengerTypes(Resources res) {
		types = Maps.newLinkedHashMap();
		types.put(PassengerType.ADULT, new PassengerLabel(res, R.plurals.passenger_adult,
				R.string.passenger_adult_plural,
				R.string.passenger_adult_desc));
		types.put(PassengerType.YOUTH, new PassengerLabel(res, R.plurals.passenger_youth,
				R.string.passenger_youth_plural,
				R.string.passenger_youth_desc));
		types.put(PassengerType.CHILD, new PassengerLabel(res, R.plurals.passenger_child,
				R.string.passenger_child_plural,
				R.string.passenger_child_desc));
		types.put(PassengerType.SENIOR, new PassengerLabel(res, R.plurals.passenger_senior,
				R.string.passenger_senior_plural,
				R.string.passenger_senior_desc));
		// Both infant types use the same description string and differ only in their count and
		// plural labels.
		types.put(PassengerType.INFANT_IN_LAP, new PassengerLabel(res,
				R.plurals.passenger_infant_lap,
				R.string.passenger_infant_lap_plural,
				R.string.passenger_infant_desc));
		types.put(PassengerType.INFANT_IN_SEAT, new PassengerLabel(res,
				R.plurals.passenger_infant_seat,
				R.string.passenger_infant_seat_plural,
				R.string.passenger_infant_desc));
	}

	@Override
	public Map<PassengerType, PassengerLabel> getPassengerTypes() {
		// Returns the map built in the constructor itself, not a copy.
		return types;
	}

}
