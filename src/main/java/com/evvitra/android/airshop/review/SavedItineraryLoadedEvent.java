/*
 * Immutable bundle of one saved itinerary row after its stored columns are decoded, built by
 * SavedItineraryLoaderCallbacks and passed to onLoadSuccess for rebinding.
 */
package com.evvitra.android.airshop.review;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.common.Money;

import org.joda.time.DateTime;

/**
 * Event fired when Cursor has been loaded and reconstitited into an object
 * graph suitable for rebinding.
 */
public class SavedItineraryLoadedEvent {

    public final Parameters parameters;
    public final Result repriceResult;
    public final boolean available;
    /**
     * Null when the row's previous_price column is null, meaning no earlier price was recorded.
     */
    public final Money previousPrice;
    /**
     * Built from the row's last_updated value, read as milliseconds since the epoch.
     */
    public final DateTime dateLastUpdated;

    public SavedItineraryLoadedEvent(Parameters parameters,
            Result repriceResult, boolean available, Money previousPrice,
            DateTime dateLastUpdated) {
        this.parameters = parameters;
        this.repriceResult = repriceResult;
        this.available = available;
        this.previousPrice = previousPrice;
        this.dateLastUpdated = dateLastUpdated;
    }
}
