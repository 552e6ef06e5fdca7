package com.drarivio.android.ui.location;

import static com.drarivio.android.ui.CoreTestSetup.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import com.drarivio.android.ui.CoreTestSetup;
import com.drarivio.sdk.entities.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckinManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private final List<String> told = new ArrayList<>();
    private final CheckinManager.CheckinListener listener = new CheckinManager.CheckinListener() {
        @Override
        public void onCheckIn(boolean checkIn) {
            told.add("checkIn " + checkIn);
        }

        @Override
        public void onCheckInError(String error) {
            told.add("error");
        }
    };
    private Location station;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        station = CoreTestSetup.station();
    }

    private android.location.Location fix(String provider, double metresNorth, float accuracy, long age) {
        android.location.Location fix = new android.location.Location(provider);
        fix.setLatitude(station.getLatitude() + metresNorth / 111195);
        fix.setLongitude(station.getLongitude());
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis() - age);
        return fix;
    }

    @Test
    public void theFenceIsTheRadiusPlusTheFixAccuracyAndStaleFixesWaitForAnUpdate() {
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 0, 10, 3 * 60 * 1000));
        new CheckinManager(station, app, listener);
        assertEquals(0, told.size());

        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 200, 60, 0));
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 200, 60, 0));
        idle();
        assertEquals("[checkIn true]", told.toString());

        told.clear();
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 200, 40, 0));
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 200, 40, 0));
        new CheckinManager(station, app, listener);
        assertEquals("[checkIn false]", told.toString());
    }

    @Test
    public void noEnabledProviderIsAnError() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);

        new CheckinManager(station, app, listener);

        assertEquals("[error]", told.toString());
    }
}
