/*
 * Sets two custom dimensions on the injected Tracker and starts and stops EasyTracker activity
 * tracking for one activity. Each base activity builds one in onCreate and then calls onStart and
 * onStop from its own matching lifecycle callbacks, so the dimensions are refreshed on every
 * start.
 */
package com.evvitra.android.airshop.activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.inject.Inject;
import com.evvitra.android.airshop.config.Bootstrap;

public class AnalyticsHelper {

    private Tracker tracker;
    private EasyTracker easyTracker;
    private Activity activity;

    public AnalyticsHelper(Activity activity) {

        Bootstrap.inject(activity, this);
        this.activity = activity;

    }

    @Inject
    public void setEasyTracker(EasyTracker easyTracker) {
        this.easyTracker = easyTracker;
    }

    @Inject
    public void setTracker(Tracker tracker) {
        this.tracker = tracker;
    }

    public void onStart() {

        // set custom dimensions for analytics
        tracker.setCustomDimension(AnalyticsConstants.Dimensions.API_LEVEL, Integer.toString(Build.VERSION.SDK_INT));

        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Stays "None" when there is no active network or it is not connected, so slot 2 always
        // gets a value; on Wi-Fi, for example, it becomes the type name from NetworkInfo.
        String connectionType = "None";
        if (networkInfo != null && networkInfo.isConnected()) {
            connectionType = networkInfo.getTypeName();
        }
        tracker.setCustomDimension(AnalyticsConstants.Dimensions.CONNECTION_TYPE, connectionType);

        easyTracker.activityStart(activity);

    }

    public void onStop() {

        easyTracker.activityStop(activity);

    }

}
