/*
 * Base for services that send and receive Otto bus events. onCreate injects the bus and registers
 * the service for its whole life, and onDestroy unregisters it. A Handler on the main looper lets
 * postOnUiThread deliver events on the UI thread from any thread.
 */
package com.evvitra.android.airshop.activity;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;

import com.google.inject.Inject;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.config.Bootstrap;
import com.evvitra.android.airshop.util.BusRunnable;
import com.squareup.otto.Bus;

public abstract class BaseService extends Service {

    private static final String TAG = Logging.createTag("BaseService");

    private Bus bus;
    private Handler mainHandler;
    /**
     * Set only in onCreate, so onDestroy unregisters only when onCreate has run.
     */
    private boolean created;

    @Inject
    public void setBus(Bus bus) {
        this.bus = bus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        created = true;
        Bootstrap.inject(this);
        bus.register(this);
        // Bound to the main looper, so runnables posted through it run on the UI thread no matter
        // which thread posts them.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    protected void post(Object event) {
        bus.post(event);
    }

    protected void postOnUiThread(Object event) {
        mainHandler.post(new BusRunnable(bus, event));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(created) {
            bus.unregister(this);
        }
    }

}
