package com.drarivio.android.ui.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.sdk.server.PlatformServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocationMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() {
        PlatformServer.reset();
        idle();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A network fix metresNorth of a spot in Kansas City, ageSeconds old. */
    private void fix(double metresNorth, long ageSeconds) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.0997 + metresNorth / 111_000);
        fix.setLongitude(-94.5786);
        fix.setTime(System.currentTimeMillis() - ageSeconds * 1000);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageSeconds * 1_000_000_000L);
        shadowOf(lm).simulateLocation(fix);
        idle();
    }

    private static int gpsChanges() {
        return Collections.frequency(PlatformServer.get().sentMetrics(), "GPS_CHANGED:null");
    }

    /** The next poll is due: the clock moves on by the default polling interval. */
    private static void nextPoll() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(300));
    }

    @Test
    public void loginStartsTheMonitorWhichReportsTheFirstFix() {
        ((DrarivioApplication) app).onLoggedIn(true, null);
        shadowOf(app).getNextStartedService();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationMonitor.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LocationMonitor.class, started).create().startCommand(0, 1);
        idle();
        assertEquals(0, gpsChanges());

        fix(0, 0);
        assertEquals(1, gpsChanges());
    }

    @Test
    public void staleFixesAreIgnoredAndOnlyMovesPastTheDistanceAreReported() {
        fix(0, 180);
        Robolectric.buildService(LocationMonitor.class).create().startCommand(0, 1);
        idle();
        assertEquals(0, gpsChanges());

        fix(0, 0);
        assertEquals(1, gpsChanges());
        nextPoll();
        fix(900, 0);
        assertEquals(1, gpsChanges());
        nextPoll();
        fix(1100, 0);
        assertEquals(2, gpsChanges());
    }
}
