package com.drarivio.android.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.drarivio.android.ui.CoreTestSetup;
import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.messaging.DrarivioMessagingService;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.SettingsService;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.drarivio.android.ui.location")
public class GeoFenceTest {
    private static final double[] W810 = {39.0997, -94.5786};
    private static final double[] W1450 = {39.1031, -94.5831};
    private static final double[] S965 = {39.084, -94.582};
    private static final double[] BETWEEN = {(W810[0] + W1450[0]) / 2, (W810[1] + W1450[1]) / 2};

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() {
        PlatformServer.reset();
        idle();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        System.clearProperty("drarivio.data");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static GeoFence start() {
        GeoFence geo = Robolectric.buildService(GeoFence.class).create().startCommand(0, 1).get();
        idle();
        return geo;
    }

    /** A network fix metresNorth of the place, with the given accuracy. */
    private void fix(double[] place, double metresNorth, float accuracy) {
        android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(place[0] + metresNorth / 111_000);
        fix.setLongitude(place[1]);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        idle();
    }

    private static List<String> regionMetrics() {
        List<String> metrics = new ArrayList<>();
        for (String metric : PlatformServer.get().sentMetrics()) {
            if (metric.contains("_REGION:")) {
                metrics.add(metric);
            }
        }
        return metrics;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : notifications()) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }

    private static void useData(String resource) throws Exception {
        System.setProperty("drarivio.data", new File(GeoFenceTest.class.getResource(resource).toURI()).getPath());
        PlatformServer.reset();
        SettingsService.loadSettings(null);
        idle();
    }

    @Test
    public void loginStartsGeoFenceWhichGreetsOnceOnArrivalAndReportsLeaving() {
        CoreTestSetup.startApp();
        ((DrarivioApplication) app).onLoggedIn(true, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GeoFence.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GeoFence.class, started).create().startCommand(0, 1);
        idle();

        fix(W810, 0, 10);
        fix(W810, 30, 10);
        assertEquals(List.of("Welcome to WHB 810!"), texts());
        Intent opens = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        Location shown = opens.getParcelableExtra("com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION");
        assertEquals(11, shown.getId());
        assertTrue(opens.getBooleanExtra(GeoFence.EXTRA_IS_CHECKIN, false));

        fix(W810, 1000, 10);
        assertEquals(List.of("ENTER_GEO_REGION:11", "EXIT_GEO_REGION:11"), regionMetrics());
    }

    @Test
    public void entryIsWithinRadiusPlusAccuracyAndExitBeyondTheBuffer() {
        Drarivio.getSettings().setOverrides(Map.of("additionalRadiusBufferForGeoFenceExit", "50"));
        start();

        fix(W810, 180, 20);
        assertEquals(List.of(), regionMetrics());
        fix(W810, 160, 20);
        fix(W810, 210, 20);
        assertEquals(List.of("ENTER_GEO_REGION:11"), regionMetrics());
        fix(W810, 230, 20);
        assertEquals(List.of("ENTER_GEO_REGION:11", "EXIT_GEO_REGION:11"), regionMetrics());
    }

    @Test
    public void reentryNotifiesAfterTheNotificationThresholdAndReportsOncePerDay() {
        start();
        fix(W810, 0, 10);
        fix(W810, 1000, 10);
        idleFor(Duration.ofSeconds(30));
        fix(W810, 0, 10);
        fix(W810, 1000, 10);
        assertEquals(1, notifications().size());
        assertEquals(List.of("ENTER_GEO_REGION:11", "EXIT_GEO_REGION:11"), regionMetrics());

        idleFor(Duration.ofSeconds(31));
        fix(W810, 0, 10);
        assertEquals(2, notifications().size());
        assertEquals(2, regionMetrics().size());

        fix(W810, 1000, 10);
        idleFor(Duration.ofDays(1));
        fix(W810, 0, 10);
        assertEquals(List.of("ENTER_GEO_REGION:11", "EXIT_GEO_REGION:11", "ENTER_GEO_REGION:11"), regionMetrics());
    }

    @Test
    public void disabledMessagingSilencesTheGreetingButNotTheMetric() {
        DrarivioMessagingService.setEnabled(app, false);
        start();
        fix(W810, 0, 10);
        assertEquals(List.of(), notifications());
        assertEquals(List.of("ENTER_GEO_REGION:11"), regionMetrics());
    }

    @Test
    public void aUserWithAStationWatchesOnlyItsMerchantsLocations() {
        CoreTestSetup.startApp();
        start();
        fix(BETWEEN, 0, 2000);
        assertEquals(List.of("ENTER_GEO_REGION:11"), regionMetrics());
    }

    @Test
    public void enteredLocationsAreSentBackNewestFirst() {
        GeoFence geo = start();
        fix(S965, 0, 10);
        idleFor(Duration.ofSeconds(1));
        fix(BETWEEN, 0, 2000);

        final List<Long> ids = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (Location loc : intent.<Location>getParcelableArrayListExtra(GeoFence.EXTRA_LOCATIONS)) {
                    ids.add(loc.getId());
                }
            }
        }, new IntentFilter(Intent.ACTION_GET_CONTENT));
        geo.onStartCommand(new Intent(Intent.ACTION_GET_CONTENT), 0, 2);
        idle();
        assertEquals(3, ids.size());
        assertEquals(Set.of(11L, 12L), Set.copyOf(ids.subList(0, 2)));
        assertEquals(13L, (long) ids.get(2));
    }

    @Test
    public void enteredStateSurvivesARestart() {
        ServiceController<GeoFence> first = Robolectric.buildService(GeoFence.class).create().startCommand(0, 1);
        idle();
        fix(W810, 0, 10);
        first.destroy();

        start();
        fix(W810, 0, 10);
        assertEquals(1, notifications().size());
        fix(W810, 1000, 10);
        assertEquals(List.of("ENTER_GEO_REGION:11", "EXIT_GEO_REGION:11"), regionMetrics());
    }

    @Test
    public void beaconRegionsAreBuiltFromIdentifiersAndTheirCallbacksEnterAndExit() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        GeoFence geo = start();
        Set<Region> regions = BeaconManager.getInstanceForApplication(app).getMonitoredRegions();
        assertEquals(1, regions.size());
        Region region = regions.iterator().next();
        assertEquals("13", region.getUniqueId());
        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", region.getId1().toString());

        fix(S965, 0, 10);
        assertEquals(List.of(), regionMetrics());
        geo.didEnterRegion(region);
        geo.didEnterRegion(region);
        assertEquals(List.of("You're in the Sports 96.5 studio!"), texts());
        geo.didExitRegion(region);
        idle();
        assertEquals(List.of("ENTER_BEACON_REGION:13", "EXIT_BEACON_REGION:13"), regionMetrics());
    }

    @Test
    public void autoCheckinRepeatsWhileInsideAndStopsOnExit() throws Exception {
        useData("geofence-data.json");
        Drarivio.setUser("fan", "pw", null, false);
        start();
        fix(W810, 0, 10);
        assertEquals(10, PlatformServer.get().points("fan", 11));
        idleFor(Duration.ofSeconds(120));
        fix(W810, 10, 10);
        assertEquals(20, PlatformServer.get().points("fan", 11));

        fix(W810, 1000, 10);
        idleFor(Duration.ofMinutes(10));
        assertEquals(20, PlatformServer.get().points("fan", 11));
    }

    @Test
    public void withoutLocationPermissionStartingIsRetriedAfterFiveThenThirtyMinutes() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        idleFor(Duration.ofMinutes(5));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        idleFor(Duration.ofMinutes(29));
        fix(W810, 0, 10);
        assertEquals(List.of(), regionMetrics());

        idleFor(Duration.ofMinutes(1));
        fix(W810, 0, 10);
        assertEquals(List.of("ENTER_GEO_REGION:11"), regionMetrics());
    }
}
