/*
 * Robolectric tests of the location details screen for the CoreTestSetup station: its rendered
 * sections, link intents, share menu and the two ways to earn points, QR scans and check-ins.
 * Helpers flatten views to text, click children of a container by label prefix, feed scan results
 * to onActivityResult and place fake GPS fixes through ShadowLocationManager. Points are checked
 * in three places: on screen, in the fake server's tally and in the latest dialog.
 */
package com.drarivio.android.ui.activities;

import static android.location.LocationManager.GPS_PROVIDER;
import static com.drarivio.android.ui.CoreTestSetup.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.Drarivio;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocationDetailsTest {
    /**
     * The success dialog as flattened by text(): title, message and button, each followed by a
     * newline.
     */
    private static final String EARNED = "Success\nPoints earned!\nOK\n";
    private final ShadowLocationManager locations =
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    private LocationDetails screen;

    @Before
    public void setUp() {
        startApp();
    }

    private void open(boolean isCheckin) {
        open(station(), isCheckin);
    }

    /**
     * Both values travel as extras in the start intent; with isCheckin true the screen checks in
     * as soon as it opens.
     */
    private void open(Location location, boolean isCheckin) {
        screen = Robolectric.buildActivity(LocationDetails.class, new Intent()
                .putExtra(LocationDetails.EXTRA_LOCATION, location)
                .putExtra("com.drarivio.private.intent.EXTRA_IS_CHECKIN", isCheckin)).setup().get();
    }

    private String shown(int id) {
        return text(screen.findViewById(id));
    }

    /**
     * Clicks every child whose text starts with the label, not only the first one, then idles and
     * returns the next started activity, which is null when nothing was started.
     */
    private Intent tap(int containerId, String label) {
        ViewGroup container = screen.findViewById(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (text(container.getChildAt(i)).startsWith(label)) {
                container.getChildAt(i).performClick();
            }
        }
        idle();
        return nextStarted();
    }

    /**
     * The on-screen label and the server tally for the current user at STATION must agree with the
     * given count.
     */
    private void assertPoints(int points, String dialog) {
        assertEquals(points + "\nPoints\n", shown(R.id.points_section));
        assertEquals(points, PlatformServer.get().points(Drarivio.getUsername(), STATION));
        assertEquals(dialog, text(ShadowDialog.getLatestDialog()));
    }

    /**
     * Simulates the scanner returning a URL whose qrid parameter carries the code.
     */
    private void scan(String qrId) {
        screen.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://www.whb.example/scan?qrid=" + qrId));
        idle();
    }

    /**
     * Sets the last known GPS fix at the given latitude with a fixed longitude, then taps Check
     * In.
     */
    private void checkInAt(double latitude) {
        locations.setLastKnownLocation(GPS_PROVIDER, fix(latitude, -94.5786, 20, 0));
        tap(R.id.affinity, "Check In");
    }

    @Test
    public void showsTheStationItsListsAndWaysToEarnWithWorkingLinksAndShare() {
        open(false);
        assertEquals("WHB 810\n", shown(android.R.id.title));
        assertEquals("Contact\nFront Desk\nPhone\n816.555.0810\nEmail\nstudio@whb.example\n"
                + "Directions\n6721 W 121st St\nOverland Park, KS 66209\nLinks\nWebsite\n", shown(android.R.id.list));
        // (?s) lets .* span newlines, so Free Coffee may appear anywhere after the first deal.
        assertTrue(shown(R.id.deals).matches("(?s)Deals\nConcert Tickets\n.*Free Coffee.*"));
        assertTrue(shown(R.id.rewards).startsWith("Rewards\nWHB Mug\n"));
        assertTrue(shown(R.id.events).startsWith("Events\nLive Broadcast\n"));
        assertEquals("Earn Points\nScan a QR code here to earn 25 points\nCheck-In here to earn 10 points\n"
                + "Scan a QR Code\nCheck In\n", shown(R.id.affinity));
        assertEquals("Share", ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().getItem(0).getTitle());

        Intent web = tap(android.R.id.list, "Website");
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.whb.example/810", web.getDataString());
        Intent call = tap(android.R.id.list, "Phone");
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The phone shown with dots is dialed in tel: form with a +1 prefix and dashes.
        assertEquals("tel:+1-816-555-0810", call.getDataString());

        // With sharing turned off, a newly opened screen has an empty toolbar menu.
        Drarivio.getSettings().setOverrides(Map.of("shareLocationEnabled", "false"));
        open(false);
        assertEquals(0, ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().size());
    }

    @Test
    public void onlyTheStationsCodeEarnsPointsAndTheLabelFollowsTheCount() {
        Location station = station();
        // Starting from 1 point checks the singular label "Point"; the valid scan then brings the
        // tally to 25.
        station.getAttributes().put("points", "1");
        open(station, false);
        assertEquals("1\nPoint\n", shown(R.id.points_section));
        scan("whb810-studio");
        assertPoints(25, EARNED);
        scan("nope");
        assertPoints(25, "Problem earning points\nUnknown QR code\nOK\n");
        // A scan result without a qrid URL is rejected with the same message as an unknown code,
        // and the tally is unchanged.
        screen.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "mailto:dj@whb.example"));
        idle();
        assertPoints(25, "Problem earning points\nUnknown QR code\nOK\n");
    }

    @Test
    public void aManualCheckInNeedsPermissionCanBeCancelledAndPaysOnlyNearby() {
        open(false);
        // Without location permission the check-in fails before any fix is requested.
        tap(R.id.affinity, "Check In");
        assertPoints(0, "Problem checking in\nLocation permission is needed to check in.\nOK\n");

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(R.id.affinity, "Check In");
        // With permission, a manual check-in registers location listeners while its dialog waits;
        // cancelling the dialog must remove them.
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // A fix at 39.2 is rejected as not near the station; 39.0997 is accepted and pays the 10
        // check-in points.
        checkInAt(39.2);
        assertPoints(0, "Unable to check in\nYou are not near this location\nOK\n");
        checkInAt(39.0997);
        assertPoints(10, EARNED);
    }

    @Test
    public void anOddPhoneAndAPartialAddressShowAsGivenAndTheMapSearchesTheWholeAddress() {
        // A shared JSON prefix with only city and state; each case appends its own fields and
        // closes the object.
        String at = "{\"id\":11,\"name\":\"WHB 810\",\"city\":\"Overland Park\",\"stateOrProvince\":\"KS\",";
        open(Drarivio.getGson().fromJson(at + "\"phone\":\"ask for Bob\"}", Location.class), false);
        // A phone value that is not a number is shown as given, and Directions shows only the city
        // line.
        assertEquals("Phone\nask for Bob\nDirections\nOverland Park, KS\n", shown(android.R.id.list));
        open(Drarivio.getGson().fromJson(at + "\"address1\":\"1 Main St #2\",\"postalCode\":\"66209\"}", Location.class), false);
        Intent map = tap(android.R.id.list, "Directions");
        // getSchemeSpecificPart returns the decoded form, so the expected query shows the # and
        // the newline between address lines as plain characters.
        assertEquals("0,0?q=1 Main St #2\nOverland Park, KS 66209", map.getData().getSchemeSpecificPart());
    }

    @Test
    public void aCheckinNotificationChecksInAtOnce() {
        open(true);
        assertPoints(10, EARNED);
    }
}
