package com.evvitra.android.airshop.service;

/**
 * State for status of {@link FlightsRefreshService}. Instances provide the
 * {@link FlightsRefreshService} status via Otto.
 */
public class FlightsRefreshStatus {
    /**
     * True while a refresh pass runs, false after it ends.
     */
    public final boolean active;

    public FlightsRefreshStatus(boolean active) {
        this.active = active;
    }
}
