/*
 * Holds the last known device location and whether location is enabled, as plain fields set and
 * read by callers.
 */
package com.evvitra.android.airshop.service;

import android.location.Location;

import com.google.inject.Inject;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Singleton;

/**
 * Holds info about device location and GPS state.
 */
@Singleton
@ThreadSafe
public class LocationInfo {
    private boolean locationEnabled;
    private Location lastKnown;

    @Inject
    public LocationInfo() {
    }

    public boolean hasLastKnownLocation() {
        // False until a non-null Location is stored; storing null makes it false again.
        return lastKnown != null;
    }

    public Location getLastKnownLocation() {
        return lastKnown;
    }

    public void setLastKnownLocation(Location lastKnown) {
        this.lastKnown = lastKnown;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public void setLocationEnabled(boolean enabled) {
        // Only records the flag given; it reads no device setting.
        locationEnabled = enabled;
    }
}
