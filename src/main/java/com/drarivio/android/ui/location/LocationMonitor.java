/*
 * Runs as a started service that sends a GPS_CHANGED metric whenever the device has moved far
 * enough. A handler loop on the main thread runs updateLocation, which takes the newest recent
 * last-known fix from the GPS or network provider, sends the metric when it lies beyond the
 * distance threshold from the last reported fix, and repeats after the polling interval. Without a
 * recent fix it asks the best enabled provider for an update, and onLocationChanged stops those
 * updates and polls again at once.
 */
package com.drarivio.android.ui.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.Drarivio;

import java.util.List;

public class LocationMonitor extends Service implements LocationListener {

    private static final String TAG = LocationMonitor.class.getName();

    private LocationManager mLocationManager;
    private Location mLastReportedLocation;
    /**
     * Seconds between polls; the default 300 gives one poll every 300000 ms, five minutes.
     */
    private final long mPollingIntervalSeconds = Drarivio.getSettings()
            .getLong("gpsChangedPollingInterval", 300);
    /**
     * Meters the device must move from the last reported fix; the first usable fix is always
     * reported, since nothing was reported before it.
     */
    private final long mDistanceThresholdMeters = Drarivio.getSettings()
            .getLong("gpsChangedDistance", 1000);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Criteria mLocationCriteria = new Criteria();

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            updateLocation();
        }
    };

    /**
     * Last-known fixes older than 120000 ms, two minutes, are treated as missing.
     */
    private static final long ALLOWED_LOCATION_AGE = 2 * 60 * 1000;

    /**
     * Coarse accuracy and low power guide getBestProvider when a fresh fix has to be requested.
     */
    public LocationMonitor() {
        mLocationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
        mLocationCriteria.setPowerRequirement(Criteria.POWER_LOW);
    }

    private void init() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Removing before posting keeps a single pending poll.
        mHandler.removeCallbacks(mRunnable);
        mHandler.post(mRunnable);
    }

    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mLocationManager == null) {
            init();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mRunnable);
        mLocationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(final Location location) {
        // The delivered fix isn't used directly; updates stop after one delivery and the immediate
        // poll reads the providers' last-known fixes again.
        mLocationManager.removeUpdates(this);
        mHandler.removeCallbacks(mRunnable);
        mHandler.post(mRunnable);

    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        // no implementation for this method
    }

    @Override
    public void onProviderEnabled(final String provider) {
        // no implementation for this method
    }

    @Override
    public void onProviderDisabled(final String provider) {
        // no implementation for this method
    }

    private void updateLocation() {
        final Location loc = getLocation();
        if (loc != null) {
            if (mLastReportedLocation == null ||
                    mLastReportedLocation.distanceTo(loc) > mDistanceThresholdMeters) {
                mLastReportedLocation = loc;
                MetricsService.send(MetricsService.Type.GPS_CHANGED, null, this, null);
            }
            // Reschedules after a usable fix. The other branch waits for onLocationChanged to post
            // the next poll, or polls again later when no provider is enabled.
            mHandler.postDelayed(mRunnable, mPollingIntervalSeconds * 1000);
        } else {
            // request a location update
            final String provider = mLocationManager.getBestProvider(mLocationCriteria, true);
            if (provider != null) {
                mLocationManager.requestLocationUpdates(provider, 0, 0f, this);
            } else {
                mHandler.postDelayed(mRunnable, mPollingIntervalSeconds * 1000);
            }
        }
    }

    private Location getLocation() {
        Location locNetwork = null;
        Location locGps = null;
        // getProviders(false) lists disabled providers too, so their last-known fixes are still
        // considered.
        final List<String> providers = mLocationManager.getProviders(false);
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locGps = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locNetwork = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        // The newer fix wins, GPS on equal times: GPS from 3 minutes ago and network from 1 minute
        // ago picks network, which then passes the age check below.
        Location l = locGps == null ? locNetwork
                : (locNetwork == null
                || locGps.getTime() >= locNetwork.getTime()) ? locGps : locNetwork;
        if (l != null && (l.getTime() + ALLOWED_LOCATION_AGE < System.currentTimeMillis())) {
            l = null;
        }
        return l;
    }
}
