/*
 * Base for Sherlock list fragments that gets the Otto bus injected in onCreate and is on the bus
 * only from onResume to onPause. Subclasses send events through post, or through postOnUiThread
 * when they are on another thread.
 */
package com.evvitra.android.airshop.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.inject.Inject;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.config.Bootstrap;
import com.evvitra.android.airshop.util.BusRunnable;
import com.squareup.otto.Bus;

public abstract class BaseListFragment extends SherlockListFragment {

    private static final String TAG = Logging.createTag("BaseListFragment");
    private Bus bus;
    @Inject
    public void setBus(Bus bus) {
        this.bus = bus;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses getActivity(), which needs the fragment to be attached by onCreate; bus is then set
        // before onResume registers it.
        Bootstrap.inject(getActivity(), this);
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
