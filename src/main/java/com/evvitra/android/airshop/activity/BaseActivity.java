/*
 * Base for plain Sherlock activities that wires in injection, analytics and the shared options
 * menu. onCreate injects dependencies and then builds an AnalyticsHelper and an OptionsMenuHelper,
 * and the three menu callbacks hand off to that helper before calling the superclass. The activity
 * is registered on the Otto bus only from onResume to onPause, so subscriber methods in subclasses
 * receive events only while it is in the foreground, and analytics runs from onStart to onStop.
 */
package com.evvitra.android.airshop.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.config.Bootstrap;
import com.evvitra.android.airshop.util.BusRunnable;
import com.squareup.otto.Bus;

public abstract class BaseActivity extends SherlockActivity {

    private static final String TAG = Logging.createTag("BaseActivity");
    private AnalyticsHelper analyticsHelper;
    private OptionsMenuHelper optionsMenuHelper;

    private Bus bus;

    @Inject
    public void setBus(Bus bus) {
        this.bus = bus;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenuHelper.onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper acts on the global menu items; anything it reports as unhandled falls through
        // to the superclass.
        if(optionsMenuHelper.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        optionsMenuHelper.onPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything uses bus, which setBus fills here; onResume registers on it.
        Bootstrap.inject(this);
        analyticsHelper = new AnalyticsHelper(this);
        optionsMenuHelper = new OptionsMenuHelper(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        analyticsHelper.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bus.register(this);
    }

    protected void post(Object event) {
        bus.post(event);
    }

    protected void postOnUiThread(Object event) {
        // Hands the bus and event to a BusRunnable and schedules it with runOnUiThread, so callers
        // on any thread can use it.
        runOnUiThread(new BusRunnable(bus, event));
    }

    @Override
    protected void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    protected void onStop() {
        // Analytics is stopped before super.onStop, so it has already stopped even if super.onStop
        // throws.
        analyticsHelper.onStop();
        super.onStop();
    }

}
