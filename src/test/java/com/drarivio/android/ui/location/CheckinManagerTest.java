/*
 * Robolectric test of how CheckinManager decides whether a fix is inside a station's check-in
 * fence, reported through CheckinListener.onCheckIn. Fixes lie 200 m north of the station from
 * CoreTestSetup.station(), and only their accuracy and age change. The expected answers show that
 * a fix counts as inside when the station's radius plus the fix's accuracy reaches its distance,
 * and that a three-minute-old fix gets no answer until a fresh location arrives. Both managers
 * share one listener, so told builds up across the test.
 */
package com.drarivio.android.ui.location;

import static android.location.LocationManager.GPS_PROVIDER;
import static com.drarivio.android.ui.CoreTestSetup.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;

import com.drarivio.sdk.entities.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckinManagerTest {
    private final Location station = station();

    private android.location.Location fix200mAway(float accuracy, long age) {
        // 200 / 111195 degrees of latitude is 200 m north, taking one degree of latitude as about
        // 111,195 m.
        return fix(station.getLatitude() + 200.0 / 111195, station.getLongitude(), accuracy, age);
    }

    @Test
    public void theFenceIsTheRadiusPlusTheFixAccuracyAndStaleFixesWaitForAnUpdate() {
        var app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        var locations = shadowOf(app.getSystemService(LocationManager.class));
        var told = new ArrayList<Boolean>();
        var listener = new CheckinManager.CheckinListener() {
            public void onCheckIn(boolean checkIn) {
                told.add(checkIn);
            }

            public void onCheckInError(String error) {
            }
        };
        // A fresh fix with accuracy 40 is answered at once with false: 200 m lies beyond the
        // radius plus 40.
        locations.setLastKnownLocation(GPS_PROVIDER, fix200mAway(40, 0));
        new CheckinManager(station, app, listener);
        assertEquals(List.of(false), told);

        // A fix three minutes old gets no answer; the fresh fix with accuracy 60 then yields true,
        // so the radius plus 60 reaches 200 m.
        locations.setLastKnownLocation(GPS_PROVIDER, fix200mAway(60, 3 * 60 * 1000));
        new CheckinManager(station, app, listener);
        assertEquals(List.of(false), told);
        locations.simulateLocation(fix200mAway(60, 0));
        idle();
        assertEquals(List.of(false, true), told);
    }
}
