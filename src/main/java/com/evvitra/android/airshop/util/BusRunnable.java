/*
 * Wraps one Otto Bus post as a Runnable, so the stored object is posted to the bus on whichever
 * thread later calls run.
 */
package com.evvitra.android.airshop.util;

import com.squareup.otto.Bus;

public final class BusRunnable implements Runnable {
    private static final String TAG = "BusRunnable";

    private final Bus bus;
    private final Object object;

    public BusRunnable(Bus bus, Object object) {
        this.bus = bus;
        this.object = object;
    }

    @Override
    public void run() {
        bus.post(object);
    }
}
