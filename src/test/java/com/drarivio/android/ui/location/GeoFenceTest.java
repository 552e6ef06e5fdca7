/*
 * Robolectric tests of the GeoFence service: geographic and beacon regions built from the
 * locations PlatformServer returns, ENTER and EXIT region metrics, welcome notifications,
 * automatic check-ins and retries after a missing permission. start builds the service and runs
 * its first start command, fix feeds a network fix some metres north of a known point and idles,
 * and idleFor advances the main looper's clock. Because the package is instrumented, GeoFence's
 * System.currentTimeMillis follows that clock, so throttling and retry delays are driven by
 * idleFor. Metrics are read back from PlatformServer and notifications from the shadow
 * NotificationManager.
 */
package com.drarivio.android.ui.location;

import static com.drarivio.android.ui.CoreTestSetup.idle;
import static java.time.Duration.ofDays;
import static java.time.Duration.ofMinutes;
import static java.time.Duration.ofSeconds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.drarivio.android.ui.*;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.Drarivio;

import org.altbeacon.beacon.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.*;

/** Instrumented so GeoFence's System.currentTimeMillis() follows the looper's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.drarivio.android.ui.location")
public class GeoFenceTest {
    /**
     * W810 is the point of WHB 810, which the metrics report as location 11.
     */
    private static final double[] W810 = {39.0997, -94.5786};
    private static final double[] S965 = {39.084, -94.582};
    /** Midway between WHB 810 and WHB 1450. */
    private static final double[] BETWEEN = {39.1014, -94.58085};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PlatformServer.reset();
        idle();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static ServiceController<GeoFence> start() {
        ServiceController<GeoFence> geo = Robolectric.buildService(GeoFence.class).create().startCommand(0, 1);
        idle();
        return geo;
    }

    /**
     * Adds metresNorth / 111,000 degrees of latitude; 180 m, for example, is about 0.00162
     * degrees.
     */
    private void fix(double[] place, double metresNorth, float accuracy) {
        android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(place[0] + metresNorth / 111_000);
        fix.setLongitude(place[1]);
        fix.setAccuracy(accuracy);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
    }

    /**
     * Keeps only metrics containing _REGION:, which are the ENTER and EXIT metrics for geographic
     * and beacon regions.
     */
    private static List<String> regionMetrics() {
        return PlatformServer.get().sentMetrics().stream().filter(m -> m.contains("_REGION:")).toList();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private List<String> texts() {
        return notifications().stream().map(n -> n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()).toList();
    }

    @Test
    public void loginStartsGeoFenceWatchingTheUsersStationWithAccuracyAndExitBuffer() {
        // With a 50 m exit buffer, login starts GeoFence; that start intent is then run as a
        // service.
        CoreTestSetup.startApp();
        Drarivio.getSettings().setOverrides(Map.of("additionalRadiusBufferForGeoFenceExit", "50"));
        ((DrarivioApplication) app).onLoggedIn(true, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GeoFence.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GeoFence.class, started).create().startCommand(0, 1);
        idle();

        // Expected sequence: 180 m north at accuracy 20 sends nothing, then after a 2000 m
        // accuracy fix at BETWEEN, 210 m north enters location 11 and 230 m north exits it.
        fix(W810, 180, 20);
        assertEquals(List.of(), regionMetrics());
        fix(BETWEEN, 0, 2000);
        fix(W810, 210, 20);
        assertEquals(List.of("ENTER_GEO_REGION:11"), regionMetrics());
        assertEquals(List.of("Welcome to WHB 810!"), texts());
        // The notification's content intent opens location 11's details and is flagged as a
        // check-in.
        Intent opens = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(11, opens.<Location>getParcelableExtra(
                "com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION").getId());
        assertTrue(opens.getBooleanExtra(GeoFence.EXTRA_IS_CHECKIN, false));
        fix(W810, 230, 20);
        assertEquals(List.of("ENTER_GEO_REGION:11", "EXIT_GEO_REGION:11"), regionMetrics());
    }

    @Test
    public void stateSurvivesARestartAndReentryIsThrottled() {
        // State outlives the first instance: after destroy and a new start, the first fix 1000 m
        // away reports the exit of the region entered before.
        ServiceController<GeoFence> first = start();
        fix(W810, 0, 10);
        first.destroy();
        start();
        fix(W810, 1000, 10);
        // Within 30 s of that exit, entering and leaving again change nothing; 31 s later an entry
        // gives a second notification, and across the rest only one more ENTER metric is sent.
        idleFor(ofSeconds(30));
        fix(W810, 0, 10);
        fix(W810, 1000, 10);
        assertEquals(1, notifications().size());
        assertEquals(List.of("ENTER_GEO_REGION:11", "EXIT_GEO_REGION:11"), regionMetrics());

        idleFor(ofSeconds(31));
        fix(W810, 0, 10);
        assertEquals(2, notifications().size());
        fix(W810, 1000, 10);
        idleFor(ofDays(1));
        fix(W810, 0, 10);
        assertEquals(List.of("ENTER_GEO_REGION:11", "EXIT_GEO_REGION:11", "ENTER_GEO_REGION:11"), regionMetrics());
    }

    @Test
    public void enteredLocationsAreSentBackNewestFirst() {
        // A fix at S965 enters one location, then a second later the 2000 m accuracy fix at
        // BETWEEN enters WHB 810 and WHB 1450 at the same moment, which is why 11 and 12 may come
        // in either order while 13 comes last.
        GeoFence geo = start().get();
        fix(S965, 0, 10);
        idleFor(ofSeconds(1));
        fix(BETWEEN, 0, 2000);

        List<Long> ids = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.<Location>getParcelableArrayListExtra(GeoFence.EXTRA_LOCATIONS).forEach(l -> ids.add(l.getId()));
            }
        }, new IntentFilter(Intent.ACTION_GET_CONTENT));
        // ACTION_GET_CONTENT makes the service send its entered locations as a local broadcast
        // under EXTRA_LOCATIONS.
        geo.onStartCommand(new Intent(Intent.ACTION_GET_CONTENT), 0, 2);
        idle();
        assertTrue(ids.equals(List.of(11L, 12L, 13L)) || ids.equals(List.of(12L, 11L, 13L)));
    }

    @Test
    public void beaconRegionsComeFromIdentifiersAndEnterAndExit() {
        // With BLE present and enabled the service monitors one beacon region, with unique id 13
        // and the location's beacon identifier as its first id.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ServiceController<GeoFence> service = start();
        GeoFence geo = service.get();
        Set<Region> regions = BeaconManager.getInstanceForApplication(app).getMonitoredRegions();
        assertEquals(1, regions.size());
        Region region = regions.iterator().next();
        assertEquals("13", region.getUniqueId());
        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", region.getId1().toString());

        // The fix at S965 sends no region metric; two entries into the beacon region give one
        // notification, and the exit sends EXIT_BEACON_REGION.
        fix(S965, 0, 10);
        assertEquals(List.of(), regionMetrics());
        geo.didEnterRegion(region);
        geo.didEnterRegion(region);
        assertEquals(List.of("You're in the Sports 96.5 studio!"), texts());
        geo.didExitRegion(region);
        idle();
        assertEquals(List.of("ENTER_BEACON_REGION:13", "EXIT_BEACON_REGION:13"), regionMetrics());
        service.destroy();
        assertFalse(BeaconManager.getInstanceForApplication(app).isBound(geo));
    }

    @Test
    public void autoCheckinRepeatsWhileInsideAndStopsOnExitAndDestroy() throws Exception {
        // The drarivio.data property makes this reset load geofence-data.json; it is cleared at
        // once so later resets do not read it.
        System.setProperty("drarivio.data", new File(getClass().getResource("geofence-data.json").toURI()).getPath());
        PlatformServer.reset();
        System.clearProperty("drarivio.data");
        // With background check-in on for user fan: entering gives 10 points, a fix 2 minutes
        // later while inside adds 10, re-entering after leaving adds a third 10, and after destroy
        // another 10 minutes add none.
        Drarivio.getSettings().setOverrides(Map.of("backgroundCheckinEnabled", "true"));
        Drarivio.setUser("fan", "pw", null, false);
        ServiceController<GeoFence> geo = start();
        fix(W810, 0, 10);
        assertEquals(10, PlatformServer.get().points("fan", 11));
        idleFor(ofMinutes(2));
        fix(W810, 5, 10);
        assertEquals(20, PlatformServer.get().points("fan", 11));
        fix(W810, 1000, 10);
        idleFor(ofMinutes(10));
        fix(W810, 0, 10);
        geo.destroy();
        idleFor(ofMinutes(10));
        assertEquals(30, PlatformServer.get().points("fan", 11));
    }

    @Test
    public void withoutPermissionStartIsRetriedAfterFiveThenThirtyMinutes() {
        // With permission denied, the start is retried at 5 minutes and, still denied then, again
        // 30 minutes later: at 34 minutes a fix sends nothing, at 35 minutes it enters location
        // 11.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        idleFor(ofMinutes(5));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        idleFor(ofMinutes(29));
        fix(W810, 0, 10);
        assertEquals(List.of(), regionMetrics());
        idleFor(ofMinutes(1));
        fix(W810, 0, 10);
        assertEquals(List.of("ENTER_GEO_REGION:11"), regionMetrics());
    }
}
