/*
 * Base for Sherlock fragments that gets the Otto bus and the analytics Tracker injected when it is
 * attached to an activity. The fragment is on the bus only from onResume to onPause, and
 * subclasses send events through post or postOnUiThread.
 */
package com.evvitra.android.airshop.activity;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.Tracker;
import com.google.inject.Inject;
import com.evvitra.android.airshop.config.Bootstrap;
import com.evvitra.android.airshop.util.BusRunnable;
import com.squareup.otto.Bus;

public abstract class BaseFragment extends SherlockFragment {

    private Bus bus;
    /**
     * Protected, so subclasses can send their own hits through it.
     */
    protected Tracker tracker;

    @Inject
    public void setBus(Bus bus) {
        this.bus = bus;
    }

    @Inject
    public void setTracker(Tracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Injection happens in onAttach, so bus and tracker stay null until the fragment is
        // attached.
        Bootstrap.inject(activity, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
    }

    protected void post(Object event) {
        bus.post(event);
    }

    protected void postOnUiThread(Object event) {
        // getActivity() returns null once the fragment is detached, so this call only works while
        // it is attached.
        getActivity().runOnUiThread(new BusRunnable(bus, event));
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

}
