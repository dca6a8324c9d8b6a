/*
 * Starts from each provider's last cached fix. If the best of these is not accurate and recent
 * enough, it listens to every provider: fast for thirty seconds, then every five minutes, and it
 * stops itself within an hour. Start commands run on the main thread, while listener callbacks and
 * the two delayed timer steps run on a private HandlerThread. getBestLocation picks the best of
 * the per-provider readings, which is published with an enabled flag to the injected LocationInfo.
 * A disable action, or the use-location preference being off, clears the published fix and stops
 * at once.
 */
package com.evvitra.android.airshop.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.google.common.collect.Maps;
import com.evvitra.android.airshop.Logging;
import com.evvitra.android.airshop.activity.BaseService;
import com.evvitra.android.airshop.prefs.Preferences;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Listens for location changes for a limited time before shutting down.
 */
public class LocationService extends BaseService {
    
    private static final boolean DEBUG = false;

    private static final String TAG = Logging.createTag("LoggingService");
    
    public static final String ACTION_DISABLE = "disable_location";
    
    /**
     * Accuracy limit in meters and maximum fix age in milliseconds (one hour) for a fix to count
     * as good enough.
     */
    protected static final int DESIRED_ACCURACY = 1000;
    protected static final int DESIRED_RECENCY = 3600 * 1000;

    /**
     * An interval of zero asks providers for updates as often as they can deliver them during the
     * active period.
     */
    private static final long ACTIVE_INTERVAL = 0L;
    protected static final int ACTIVE_PERIOD = 30 * 1000;
    
    /**
     * Both timers are posted together at the start command, so IDLE_PERIOD counts from then and
     * the idle phase lasts about 59.5 minutes.
     */
    protected static final long IDLE_INTERVAL = 300L * 1000L;
    protected static final int IDLE_PERIOD = 3600 * 1000;    

    /**
     * Thresholds for getBestLocation: five minutes marks a much newer or older fix, and 400 meters
     * a much less accurate one.
     */
    protected static final int TIME_DELTA = 5*60*1000;
    protected static final int ACCURACY_DELTA = 400;
    
    /**
     * Only STOPPED lets a start command begin a search; while ACTIVE or IDLE, further starts do
     * nothing unless they disable location.
     */
    private Mode currentMode = Mode.STOPPED;
    
    private Looper serviceLooper;
    private Handler serviceHandler;
    private LocationManager locationManager;
    private HandlerThread serviceThread; 
    private LocationInfo locationInfo;
    private Preferences preferences;
    /**
     * Latest fix per provider name; values may be null when a provider had no cached fix.
     */
    private final Map<String, Location> providerLocations = Maps.newHashMap();
    private final LocationHandler locationHandler = new LocationHandler();
    
    /**
     * Both injected collaborators must be set before onStartCommand, which dereferences them.
     */
    @Inject
    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }
    
    @Inject
    public void setLocationProvider(LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Example: a fix 800 m accurate and 30 minutes old passes; one 1200 m accurate, or two hours
     * old, fails.
     */
    protected boolean isGoodEnough(Location location) {
        return location != null && location.getAccuracy() <= DESIRED_ACCURACY && 
                (System.currentTimeMillis() - location.getTime()) <= DESIRED_RECENCY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Location callbacks and the delayed timer steps are delivered on this thread's looper,
        // keeping them off the main thread.
        serviceThread = new HandlerThread("LocationService");
        serviceThread.start();
        serviceLooper = serviceThread.getLooper();
        serviceHandler = new Handler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ((action != null && action.equals(ACTION_DISABLE)) || !preferences.isUseLocationEnabled()) {
            locationInfo.setLastKnownLocation(null);
            locationInfo.setLocationEnabled(false);
            stopSelf();
        } else if (currentMode == Mode.STOPPED) {
            // The enabled flag reflects only currently enabled providers, while all providers,
            // disabled ones included, are queried and later subscribed.
            List<String> enabledProviders = locationManager.getProviders(true);
            
            locationInfo.setLocationEnabled(!enabledProviders.isEmpty());
            
            final List<String> allProviders = locationManager.getProviders(false);
            for (Iterator<String> i = allProviders.iterator(); i.hasNext();) {
                String provider = i.next();
                try {
                    providerLocations.put(provider, locationManager.getLastKnownLocation(provider));
                } catch (SecurityException e) {
                    // A provider the app may not read is dropped from allProviders, so it is not
                    // subscribed below.
                    i.remove();
                }
            }
            Location best = getBestLocation(providerLocations.values());
            // Published even when not good enough, so a rough fix is available while updates are
            // pending.
            locationInfo.setLastKnownLocation(best);
            
            if (isGoodEnough(best)) {
                locationInfo.setLastKnownLocation(best);
                locationInfo.setLocationEnabled(true);
                stopSelf();
            } else {
                currentMode = Mode.ACTIVE;
                for (String provider : allProviders) {
                    locationManager.requestLocationUpdates(provider, ACTIVE_INTERVAL, 0.0f, locationHandler, serviceThread.getLooper());
                }
                
                // Switch to idle updates after the active period.
                serviceHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the fast registrations before requesting every provider again at
                        // the idle interval with the same listener.
                        locationManager.removeUpdates(locationHandler);
                        currentMode = Mode.IDLE;
                        for (String provider : allProviders) {
                            locationManager.requestLocationUpdates(provider, IDLE_INTERVAL, 0.0f, locationHandler, serviceThread.getLooper());
                        }
                    }
                }, ACTIVE_PERIOD);
                
                // Shutdown after the idle period.
                serviceHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        locationManager.removeUpdates(locationHandler);
                        stopSelf();
                    }
                }, IDLE_PERIOD);
            }
        }
        // Not sticky: if the process is killed, the service is not recreated until another start
        // command arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper also discards the still-pending timer steps, so they cannot run
        // after destruction.
        serviceThread.getLooper().quit();
        locationManager.removeUpdates(locationHandler);
    }
    
    class LocationHandler implements LocationListener {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
            default:
                break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            locationInfo.setLocationEnabled(true);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Recomputed from the providers still enabled, so disabling one leaves the flag true
            // while another is on.
            locationInfo.setLocationEnabled(!locationManager.getProviders(true).isEmpty());
        }

        @Override
        public void onLocationChanged(Location location) {
            // Replaces that provider's previous fix; the best is then recomputed over every
            // provider's latest reading.
            providerLocations.put(location.getProvider(), location);
            Location bestLocation = getBestLocation(providerLocations.values());
            if (isGoodEnough(bestLocation)) {
                locationInfo.setLastKnownLocation(bestLocation);
                // In ACTIVE mode a good fix is published but listening goes on until the switch;
                // in IDLE the first good fix ends the service.
                if (currentMode == Mode.IDLE) {
                    stopSelf();
                }
            }
        }
        
    }

    /**
     * Picks the best Location reading out of the given ones.
     * 
     * @param locations
     *            The Location readings to compare; entries may be null
     * @return the best reading, or null if there is none
     */
    protected static Location getBestLocation(Iterable<Location> locations) {
        // A null best is replaced by the next element, so nulls are skipped unless all are null.
        // Each reading is compared only with the best so far, so the result can depend on
        // iteration order.
        Location currentBestLocation = null;
        for (Location location : locations) {
            if (currentBestLocation == null) {
                currentBestLocation = location;
            } else if (location != null) {
                
                // Check whether the new location fix is newer or older
                long timeDelta = location.getTime() - currentBestLocation.getTime();
                boolean isSignificantlyNewer = timeDelta > TIME_DELTA;
                boolean isSignificantlyOlder = timeDelta < -TIME_DELTA;
                boolean isNewer = timeDelta > 0;
    
                // If it's been more than five minutes since the current location,
                // use the new location
                if (isSignificantlyNewer) {
                    // A fix over five minutes newer wins outright; the checks below then compare
                    // it with itself and keep it.
                    currentBestLocation = location;
    
                    // If the new location is more than five minutes older, it must
                    // be worse
                } else if (isSignificantlyOlder) {
                    continue;
                }
    
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                        .getAccuracy());
                // The float difference is truncated to int, so 500.4 m against 500.0 m counts as
                // equal accuracy.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > ACCURACY_DELTA;
    
                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = location.getProvider().equals(
                        currentBestLocation.getProvider());
    
                // Determine location quality using a combination of timeliness
                // and accuracy
                if (isMoreAccurate) {
                    // Example: best is 500 m at t=0 and a new fix is 50 m at t=+2 min, so delta is
                    // -450 and the new fix is taken. A same-provider fix one minute newer at 800 m
                    // has delta 300, not above 400, so it is taken too.
                    currentBestLocation = location;
                } else if (isNewer && !isLessAccurate) {
                    currentBestLocation = location;
                } else if (isNewer && isFromSameProvider && !isSignificantlyLessAccurate) {
                    currentBestLocation = location;
                }
            }
        }
        return currentBestLocation;
    }
    
    public class LocationServiceBinder extends Binder {
        public LocationService getService() {
            // onBind returns null, so the service itself hands this binder to no client.
            return LocationService.this;
        }
    }
    
    /**
     * STOPPED until the first search starts, ACTIVE during the fast period, IDLE after the switch.
     */
    enum Mode {
        ACTIVE, IDLE, STOPPED;
    }

}
