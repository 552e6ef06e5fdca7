/*
 * Robolectric tests that start DrarivioFragmentActivity with a fragment class name in its intent,
 * read the rows of its list adapter, click a row and check the activity the click starts. The
 * helpers chain: list builds the host intent, open checks that an intent targets the expected
 * screen and builds it, rows reads the adapter, tap clicks a row and returns the next started
 * intent, and content reads a details screen's fields. Each test starts after
 * PlatformServer.reset() and idle(), so the locations, deals, rewards, events and products it sees
 * are the ones present after that reset.
 */
package com.drarivio.android.ui.fragments;

import static com.drarivio.android.ui.CoreTestSetup.idle;
import static com.drarivio.android.ui.CoreTestSetup.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.EventDetails;
import com.drarivio.android.ui.activities.LocationDetails;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.server.PlatformServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list fragments (hosted in DrarivioFragmentActivity as the kiosk routes host them) and their detail screens. */
@RunWith(RobolectricTestRunner.class)
public class LocationsFragmentTest {
    /**
     * Robolectric's application, used to build intents, grant permissions and reach system
     * services; it is cast to DrarivioApplication where the app's own handlers or classes are
     * needed.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PlatformServer.reset();
        idle();
    }

    /**
     * The host picks its fragment from EXTRA_FRAGMENT_CLASS_NAME, given as the fully qualified
     * class name.
     */
    private Intent list(Class<?> fragment) {
        return new Intent(app, DrarivioFragmentActivity.class).putExtra("EXTRA_FRAGMENT_CLASS_NAME", fragment.getName());
    }

    /**
     * The component check runs before building, so a tap that starts the wrong screen fails here
     * rather than later on a missing view; the screen then goes through setup() and the looper is
     * idled before it is returned.
     */
    private static Activity open(Intent intent, Class<? extends Activity> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The list is found by the framework id android.R.id.list; its adapter's count and items are
     * the loaded rows.
     */
    private static ListAdapter rows(Activity activity) {
        return ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
    }

    /**
     * Builds the row's view, clicks it and returns the next activity the screen started, or null
     * when the click started none.
     */
    private static Intent tap(Activity activity, int row) {
        rows(activity).getView(row, null, null).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Takes the text of the parent of R.id.name, so the result covers the name and all its sibling
     * fields in layout order, one per line as the expected strings show.
     */
    private static String content(Activity details) {
        return text((View) details.findViewById(R.id.name).getParent());
    }

    @Test
    public void listsLocationsNearestFirstAndTapOpensDetails() {
        // With fine location granted and a GPS fix at 39.084, -94.582, location 13 is expected
        // first, as the nearest to that fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.084);
        here.setLongitude(-94.582);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        Activity activity = open(list(LocationsFragment.class), DrarivioFragmentActivity.class);
        assertEquals(3, rows(activity).getCount());
        Intent details = tap(activity, 0);
        assertEquals(((DrarivioApplication) app).getLocationDetailsClass().getName(), details.getComponent().getClassName());
        assertEquals(13, ((Location) details.getParcelableExtra(LocationDetails.EXTRA_LOCATION)).getId());
    }

    @Test
    public void startedForResultReturnsTheTappedLocation() {
        Activity activity = open(list(LocationsFragment.class), DrarivioFragmentActivity.class);
        // A calling activity makes the screen act as started for a result: tapping row 1 starts
        // nothing, sets RESULT_OK with location 12 under EXTRA_SELECTED_LOCATION and finishes the
        // screen.
        shadowOf(activity).setCallingActivity(new ComponentName(app, "com.drarivio.whb.activities.MainActivity"));

        assertNull(tap(activity, 1));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(12, ((Location) shadowOf(activity).getResultIntent().getParcelableExtra("EXTRA_SELECTED_LOCATION")).getId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void kioskLocationTypeFiltersTheList() {
        // A plain Activity is the caller: parseAction starts the list screen from it, and
        // getNextStartedActivity retrieves that intent. The action asks for getLocations with
        // locationType venue, which matches no location here, so the list is empty and the empty
        // view is shown.
        Activity kiosk = Robolectric.buildActivity(Activity.class).setup().get();
        ((DrarivioApplication) app).getKioskActionHandler().parseAction(new OpenAction("Venues",
                "{\"serviceName\":\"getLocations\",\"locationType\":\"venue\"}"), null, kiosk);

        Activity activity = open(shadowOf(kiosk).getNextStartedActivity(), DrarivioFragmentActivity.class);
        assertEquals(0, rows(activity).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void dealsSortedAndRewardsWithPointsOpenDealDetails() {
        // Row 1 is Game Day Wings while row 0 opens Concert Tickets, whose details show four lines
        // ending with the end date.
        Activity deals = open(list(DealsFragment.class), DrarivioFragmentActivity.class);
        assertEquals("Game Day Wings", ((Deal) rows(deals).getItem(1)).getName());
        Activity deal = open(tap(deals, 0), DealDetails.class);
        assertEquals("Concert Tickets\nTwo for one tickets\nWhile supplies last\nEnds Jun 30, 2030\n",
                content(deal));

        // A reward row shows name, description and points, while its details screen lists points
        // before the description.
        Activity rewards = open(list(RewardsFragment.class), DrarivioFragmentActivity.class);
        assertEquals("Sideline Passes\nTwo sideline passes\n100 points\n", text(rows(rewards).getView(0, null, null)));
        assertEquals("Sideline Passes\n100 points\nTwo sideline passes\n", content(open(tap(rewards, 0), DealDetails.class)));
    }

    @Test
    public void eventsAndProductsOpenTheirPages() {
        // The date line of row 1's details is matched only for the year 2030, leaving its exact
        // format open.
        Activity event = open(tap(open(list(EventsFragment.class), DrarivioFragmentActivity.class), 1), EventDetails.class);
        assertTrue(content(event).matches("Tailgate Party\n.*2030.*\nBefore the home opener\n"));

        // EXTRA_PRODUCT_TYPES of ticket leaves one product; tapping it opens WebViewActivity on
        // the product's URL with the product name as title.
        Activity products = open(list(ProductsFragment.class).putExtra("EXTRA_PRODUCT_TYPES", "ticket"), DrarivioFragmentActivity.class);
        assertEquals(1, rows(products).getCount());
        Intent page = tap(products, 0);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://shop.whb.example/ticket", page.getDataString());
        assertEquals("Home Opener Ticket", page.getStringExtra("EXTRA_ACTIVITY_TITLE"));
    }

    @Test
    public void detailsCloseWithoutTheirItem() {
        // Built with no item extra, both detail screens finish during setup.
        assertTrue(Robolectric.buildActivity(DealDetails.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(EventDetails.class).setup().get().isFinishing());
    }
}
