/*
 * Answers one check-in question per instance. The constructor checks permission, tries a recent
 * cached position and otherwise registers for live positions; report compares a position with the
 * location. The listener can be called before the constructor returns, and cancel stops a pending
 * live request.
 */
package com.drarivio.android.ui.location;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.services.LocationsService;

/**
 * Finds the device's position once and tells the listener whether it is within the location's
 * geofence radius, widened by the fix's accuracy.
 */
public class CheckinManager implements LocationListener {
    public interface CheckinListener {
        void onCheckIn(boolean checkIn);

        void onCheckInError(String error);
    }

    /**
     * Two minutes in milliseconds: 2 × 60 × 1000 = 120000.
     */
    private static final long ALLOWED_LOCATION_AGE = 2 * 60 * 1000;

    private final Location mLocation;
    private final CheckinListener mListener;
    private final LocationManager mLocationManager;

    /**
     * Starts at once: a last known fix under two minutes old answers straight away, otherwise one
     * update is requested from the best enabled provider.
     */
    public CheckinManager(Location location, Context context, CheckinListener listener) {
        mLocation = location;
        mListener = listener;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (!LocationsService.haveLocationPermission(context)) {
            listener.onCheckInError("Location permission is needed to check in.");
            return;
        }
        android.location.Location fix = getRecentFix();
        if (fix != null) {
            report(fix);
            return;
        }
        // Passing true limits the choice to enabled providers; null means none is enabled.
        String provider = mLocationManager.getBestProvider(new Criteria(), true);
        if (provider == null) {
            listener.onCheckInError("Location services are turned off.");
            return;
        }
        // Zero minimum time and zero minimum distance let the first available position arrive
        // without delay.
        mLocationManager.requestLocationUpdates(provider, 0, 0f, this);
    }

    public void cancel() {
        mLocationManager.removeUpdates(this);
    }

    private android.location.Location getRecentFix() {
        android.location.Location newest = null;
        // Checks every provider, enabled or not, and keeps the position with the latest timestamp.
        for (String provider : mLocationManager.getProviders(false)) {
            android.location.Location fix = mLocationManager.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                newest = fix;
            }
        }
        // A position taken 90 s ago has a window that ends 30 s from now, so it is used. One taken
        // 150 s ago had a window that ended 30 s ago, so null is returned and a live position is
        // requested.
        if (newest != null && newest.getTime() + ALLOWED_LOCATION_AGE < System.currentTimeMillis()) {
            return null;
        }
        return newest;
    }

    private void report(android.location.Location fix) {
        float[] distance = new float[1];
        android.location.Location.distanceBetween(fix.getLatitude(), fix.getLongitude(),
                mLocation.getLatitude(), mLocation.getLongitude(), distance);
        // Accuracy widens the fence: with a 100 m radius, 30 m accuracy and a 120 m distance, 120
        // ≤ 130, so this counts as a check-in.
        mListener.onCheckIn(distance[0] <= mLocation.getGeoFenceRadius() + fix.getAccuracy());
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // Unregistered before reporting, so later positions do not report again.
        mLocationManager.removeUpdates(this);
        report(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
