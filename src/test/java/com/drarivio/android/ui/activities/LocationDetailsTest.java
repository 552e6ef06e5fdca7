package com.drarivio.android.ui.activities;

import static com.drarivio.android.ui.CoreTestSetup.idle;
import static com.drarivio.android.ui.CoreTestSetup.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivio.android.ui.CoreTestSetup;
import com.drarivio.android.ui.R;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.Drarivio;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocationDetailsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    @Before
    public void setUp() {
        CoreTestSetup.startApp();
    }

    private LocationDetails open(boolean isCheckin) {
        Intent intent = new Intent(app, LocationDetails.class)
                .putExtra(LocationDetails.EXTRA_LOCATION, CoreTestSetup.station())
                .putExtra("com.drarivio.private.intent.EXTRA_IS_CHECKIN", isCheckin);
        LocationDetails screen = Robolectric.buildActivity(LocationDetails.class, intent).setup().get();
        idle();
        return screen;
    }

    private static void tap(LocationDetails screen, int containerId, String label) {
        ViewGroup container = screen.findViewById(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (text(container.getChildAt(i)).startsWith(label)) {
                container.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("No row " + label);
    }

    private static String points(LocationDetails screen) {
        return ((TextView) screen.findViewById(R.id.points_section).findViewById(android.R.id.text1)).getText().toString();
    }

    private static String lastDialog() {
        return text(ShadowDialog.getLatestDialog());
    }

    private long serverPoints() {
        return PlatformServer.get().points(Drarivio.getUsername(), CoreTestSetup.STATION);
    }

    private void fixAt(double latitude, double longitude) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void showsTheStationWithPointsListsAndWaysToEarn() {
        LocationDetails screen = open(false);

        assertEquals("WHB 810\n", text(screen.findViewById(android.R.id.title)));
        assertEquals("Contact\nFront Desk\nPhone\n816.555.0810\nEmail\nstudio@whb.example\n"
                        + "Directions\n6721 W 121st St\nOverland Park, KS 66209\nLinks\nWebsite\n",
                text(screen.findViewById(android.R.id.list)));
        assertEquals("0", points(screen));
        assertTrue(screen.findViewById(R.id.points_section).isShown());
        String deals = text(screen.findViewById(R.id.deals));
        assertTrue(deals, deals.startsWith("Deals\nConcert Tickets\n") && deals.contains("Free Coffee"));
        assertTrue(text(screen.findViewById(R.id.rewards)).startsWith("Rewards\nWHB Mug\n"));
        assertTrue(text(screen.findViewById(R.id.events)).startsWith("Events\nLive Broadcast\n"));
        assertEquals("Earn Points\nScan a QR code here to earn 25 points\nCheck-In here to earn 10 points\n"
                + "Scan a QR Code\nCheck In\n", text(screen.findViewById(R.id.affinity)));
        assertTrue(PlatformServer.get().sentMetrics().contains("VIEW_LOCATION:11"));
    }

    @Test
    public void rowsOpenTheirLinks() {
        LocationDetails screen = open(false);

        tap(screen, android.R.id.list, "Website");
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://www.whb.example/810"), web.getData());

        tap(screen, android.R.id.list, "Phone");
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+1-816-555-0810", call.getDataString());
    }

    @Test
    public void theShareMenuFollowsTheSetting() {
        Toolbar toolbar = open(false).findViewById(R.id.toolbar);
        assertEquals("Share", toolbar.getMenu().getItem(0).getTitle());

        Drarivio.getSettings().setOverrides(Collections.singletonMap("shareLocationEnabled", "false"));
        toolbar = open(false).findViewById(R.id.toolbar);
        assertEquals(0, toolbar.getMenu().size());
    }

    @Test
    public void scanningTheStationsCodeEarnsItsPoints() {
        LocationDetails screen = open(false);

        screen.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://www.whb.example/scan?qrid=whb810-studio"));
        idle();

        assertEquals("25", points(screen));
        assertEquals(25, serverPoints());
        assertTrue(lastDialog(), lastDialog().contains("Points earned!"));
    }

    @Test
    public void anUnknownCodeEarnsNothing() {
        LocationDetails screen = open(false);

        screen.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://www.whb.example/scan?qrid=nope"));
        idle();

        assertEquals("0", points(screen));
        assertEquals("Problem earning points\nUnknown QR code\nOK\n", lastDialog());
    }

    @Test
    public void checkingInNearTheStationEarnsItsPoints() {
        fixAt(39.0997, -94.5786);
        LocationDetails screen = open(false);

        tap(screen, R.id.affinity, "Check In");

        assertEquals("10", points(screen));
        assertEquals(10, serverPoints());
        assertTrue(lastDialog(), lastDialog().contains("Points earned!"));
    }

    @Test
    public void checkingInAwayFromTheStationIsRefused() {
        fixAt(39.2, -94.5786);
        LocationDetails screen = open(false);

        tap(screen, R.id.affinity, "Check In");

        assertEquals("Unable to check in\nYou are not near this location\nOK\n", lastDialog());
        assertEquals(0, serverPoints());
    }

    @Test
    public void checkingInWithoutLocationPermissionIsAProblem() {
        LocationDetails screen = open(false);

        tap(screen, R.id.affinity, "Check In");

        assertTrue(lastDialog(), lastDialog().startsWith("Problem checking in\nLocation permission"));
    }

    @Test
    public void cancellingTheCheckInStopsTheSearch() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationDetails screen = open(false);

        tap(screen, R.id.affinity, "Check In");
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        ShadowDialog.getLatestDialog().cancel();
        idle();

        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertEquals(0, serverPoints());
    }

    @Test
    public void aCheckinNotificationChecksInAtOnce() {
        LocationDetails screen = open(true);

        assertEquals("10", points(screen));
        assertEquals(10, serverPoints());
        assertTrue(lastDialog(), lastDialog().contains("Points earned!"));
    }
}
