/*
 * Robolectric tests of LocationMonitor, counted through the GPS_CHANGED:null metrics it sends to
 * PlatformServer. fix places a network fix some metres north of a fixed point with a given age,
 * and advanceToNextPoll moves the system clock on by 300 s. The tests show that a stale fix
 * present at start is not reported, the first fresh fix is, and later fixes are reported only when
 * far enough from the last one; they also show polling goes on with no provider enabled until the
 * service is destroyed.
 */
package com.drarivio.android.ui.location;

import static com.drarivio.android.ui.CoreTestSetup.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import com.drarivio.sdk.server.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocationMonitorTest {
    private final LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);

    /** A network fix metresNorth of a spot, ageSeconds old. */
    private void fix(double metresNorth, long ageSeconds) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.0997 + metresNorth / 111_000);
        fix.setLongitude(-94.5786);
        // The fix time is ageSeconds before the current clock, which ShadowSystemClock controls.
        fix.setTime(System.currentTimeMillis() - ageSeconds * 1000);
        shadowOf(lm).simulateLocation(fix);
        idle();
    }

    private static int gpsChanges() {
        // Counts only metrics equal to GPS_CHANGED:null; other metrics are ignored.
        return Collections.frequency(PlatformServer.get().sentMetrics(), "GPS_CHANGED:null");
    }

    private static void advanceToNextPoll() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(300));
    }

    @Test
    public void reportsTheFirstFreshFixThenOnlyMovesPastTheDistance() {
        PlatformServer.reset();
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A 180 s old fix present at start is not reported, while the fresh fix after it is.
        fix(0, 180);
        Robolectric.buildService(LocationMonitor.class).create().startCommand(0, 1);
        idle();
        assertEquals(0, gpsChanges());

        fix(0, 0);
        assertEquals(1, gpsChanges());
        // After a poll, a fix 900 m from the reported one is not sent but one 1100 m away is, so
        // the move threshold lies between 900 and 1100 m.
        advanceToNextPoll();
        fix(900, 0);
        assertEquals(1, gpsChanges());
        advanceToNextPoll();
        fix(1100, 0);
        assertEquals(2, gpsChanges());
    }

    @Test
    public void pollsOnWithoutAProviderAndStopsWhenDestroyed() {
        PlatformServer.reset();
        // All providers start disabled; enabling network and advancing one poll lets the next fix
        // be reported, so polling continued without a provider. After destroy, even a 2000 m move
        // is not reported.
        lm.getAllProviders().forEach(p -> shadowOf(lm).setProviderEnabled(p, false));
        ServiceController<LocationMonitor> monitor = Robolectric.buildService(LocationMonitor.class).create().startCommand(0, 1);
        idle();
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        advanceToNextPoll();
        fix(0, 0);
        assertEquals(1, gpsChanges());
        monitor.destroy();
        advanceToNextPoll();
        fix(2000, 0);
        assertEquals(1, gpsChanges());
    }
}
