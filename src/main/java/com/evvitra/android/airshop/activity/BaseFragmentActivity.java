/*
 * Base for Sherlock fragment activities, with the same injection, analytics and shared options
 * menu setup as the other base activities. onCreate injects dependencies and then builds an
 * AnalyticsHelper and an OptionsMenuHelper, and the menu callbacks hand off to that helper first.
 * The activity is on the Otto bus only from onResume to onPause, and analytics runs from onStart
 * to onStop.
 */
package com.evvitra.android.airshop.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.config.Bootstrap;
import com.evvitra.android.airshop.util.BusRunnable;
import com.squareup.otto.Bus;

public abstract class BaseFragmentActivity extends SherlockFragmentActivity {

    private static final String TAG = Logging.createTag("BaseFragmentActivity");
    private AnalyticsHelper analyticsHelper;

    private Bus bus;

    private OptionsMenuHelper optionsMenuHelper;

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
        // Items the helper handles return true at once, and everything else goes to the
        // superclass.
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
        // Fills bus through setBus; this has to come before the helpers are built and before
        // onResume registers on the bus.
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
        // Paired with unregister in onPause, so subscriber methods only receive events while the
        // activity is resumed.
        bus.register(this);
    }

    protected void post(Object event) {
        bus.post(event);
    }

    protected void postOnUiThread(Object event) {
        // Schedules a BusRunnable with runOnUiThread so that events from background threads are
        // posted on the main thread.
        runOnUiThread(new BusRunnable(bus, event));
    }

    @Override
    protected void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    protected void onStop() {
        // The finally block stops analytics even if super.onStop throws, so every activityStart
        // still gets its activityStop.
        try {
            super.onStop();
        }
        finally {
            analyticsHelper.onStop();
        }
    }

}
