/*
 * Tests the kiosk action handler, which turns a tile's OpenAction JSON into the Intent of the
 * screen to start. open runs parseAction against a live KioskActivity host, idles the main looper
 * so any server fetch completes, and returns the next started intent or null. starts checks the
 * target class, builds that activity from the intent to prove it sets up without finishing, and
 * can return a Parcelable extra. Routes cover item details, fragments hosted in
 * DrarivioFragmentActivity, web pages, scanners, app launches and nested kiosk tiles.
 */
package com.drarivio.android.ui.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.activities.*;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.fragments.*;
import com.drarivio.sdk.entities.*;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.AuthenticationService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class KioskActionHandlerTest {
    private Activity host;

    @Before
    public void setUp() {
        PlatformServer.reset();
        // A real, idled KioskActivity gives the handler an activity to start others from, with its
        // own initial loading already finished.
        host = Robolectric.setupActivity(KioskActivity.class);
        idleMainLooper();
    }

    private Intent open(OpenAction action, Media media) {
        // Clearing first means a null result really shows that this action started nothing.
        shadowOf(host).clearNextStartedActivities();
        ((DrarivioApplication) host.getApplication()).getKioskActionHandler().parseAction(action, media, host);
        idleMainLooper();
        return shadowOf(host).getNextStartedActivity();
    }

    private Intent open(String openAction) {
        return open(new OpenAction("Tile", openAction), null);
    }

    private static Object starts(Intent intent, Class<? extends Activity> screen, String extra) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building the target from the intent checks that its extras are enough for the screen to
        // set up without finishing.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        idleMainLooper();
        assertFalse(activity.isFinishing());
        return extra == null ? null : intent.getParcelableExtra(extra);
    }

    private static void signIn() {
        // Signs in as the server's seeded account; the later urlWithScan route expects this
        // account's uid, 42.
        AuthenticationService.login("dj@whb.example", "secret1", null);
        idleMainLooper();
    }

    @Test
    public void detailRoutesOpenTheFetchedItem() {
        Intent deal = open("{'serviceName':'getDeals','id':'101'}");
        // The tile name "Tile" becomes the started screen's title.
        assertEquals("Tile", deal.getStringExtra("EXTRA_ACTIVITY_TITLE"));
        assertEquals("Free Coffee", ((Deal) starts(deal, DealDetails.class, DealDetails.EXTRA_DEAL)).getName());
        // getRewards opens the same DealDetails screen as getDeals, carrying reward 201.
        assertEquals(201, ((Deal) starts(open("{'serviceName':'getRewards','id':'201'}"), DealDetails.class, DealDetails.EXTRA_DEAL)).getId());
        assertEquals(301, ((Event) starts(open("{'serviceName':'getEvents','id':'301'}"), EventDetails.class, EventDetails.EXTRA_EVENT)).getId());
        assertEquals(11, ((Location) starts(open("{'serviceName':'getLocations','id':'11'}"), LocationDetails.class,
                LocationDetails.EXTRA_LOCATION)).getId());

        // An id the server lacks starts nothing, and the latest dialog is not left showing.
        assertNull(open("{'serviceName':'getDeals','id':'999'}"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void eachRouteOpensItsScreenAndTheLoginGateNeedsSignIn() {
        String gated = "{'serviceName':'getAbout','login_required':'true'}";
        // Before sign-in, login_required sends the user to LoginActivity; after signIn, the same
        // action opens AboutFragment.
        assertEquals(LoginActivity.class.getName(), open(gated).getComponent().getClassName());
        // Each row holds the action JSON, the expected screen, then pairs of key and expected
        // value, where the key "data" means the intent's data URI instead of an extra. In the
        // urlWithScan row, default_url's ${uid} is filled with the signed-in user's id, 42.
        Object[][] routes = {
            {"{'serviceName':'getProfile'}", ProfileFragment.class},
            {gated, AboutFragment.class},
            {"{'serviceName':'getEvents','id':'x'}", EventsFragment.class},
            {"{'serviceName':'getDeals'}", DealsFragment.class},
            {"{'serviceName':'getRewards','id':'0'}", RewardsFragment.class},
            {"{'serviceName':'getProducts','filters':'a=b','productTypes':'merch'}", ProductsFragment.class,
                "EXTRA_FILTERS", "a=b", "EXTRA_PRODUCT_TYPES", "merch"},
            {"{'serviceName':'getHelp'}", WebViewActivity.class, "data", "http://www.whb.example/help"},
            {"{'serviceName':'getFlashlight'}", FlashlightActivity.class},
            {"{'action':'URL','custom_url':'http://whb.example/c'}", WebViewActivity.class, "data", "http://whb.example/c"},
            {"{'url':'http://whb.example/n'}", WebViewActivity.class, "data", "http://whb.example/n"},
            {"{'action':'qrscanurl'}", QrUrlScanActivity.class},
            {"{'action':'scanToUrl','scan_to_url':'http://s.example/?upc=','url_title':'Item'}", ScanToUrlActivity.class,
                "EXTRA_URL", "http://s.example/?upc=", "EXTRA_ACTIVITY_TITLE", "Item"},
            {"{'action':'urlWithScan','scan_to_url':'http://s.example/?add=','default_url':'http://s.example/?u=${uid}'}",
                WebViewWithScanActivity.class, "EXTRA_ADD_TO_CART_URL", "http://s.example/?add=", "data", "http://s.example/?u=42"},
            {"{'action':'parentTile','parentId':'702','parentName':'Extras'}", KioskActivity.class,
                KioskActivity.EXTRA_MEDIA_ID, 702L, "EXTRA_ACTIVITY_AD_CONTEXT", "Extras"},
        };
        signIn();
        for (Object[] route : routes) {
            Intent intent = open((String) route[0]);
            Class screen = (Class) route[1];
            // Fragment routes start DrarivioFragmentActivity with the fragment's class name in
            // EXTRA_FRAGMENT_CLASS_NAME, so that activity is what starts checks.
            if (Fragment.class.isAssignableFrom(screen)) {
                assertEquals(screen.getName(), intent.getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));
                screen = DrarivioFragmentActivity.class;
            }
            for (int i = 2; i < route.length; i += 2) {
                assertEquals(route[i + 1], route[i].equals("data") ? intent.getDataString() : intent.getExtras().get((String) route[i]));
            }
            starts(intent, screen, null);
        }
        // A URL action without custom_url starts nothing.
        assertNull(open("{'action':'URL'}"));
        // A non-numeric parentId still starts a screen, but without a media id extra.
        assertFalse(open("{'action':'parentTile','parentId':'abc'}").hasExtra(KioskActivity.EXTRA_MEDIA_ID));
    }

    @Test
    public void parentTileTakesTheMediaFirst() throws Exception {
        Media more = PlatformServer.get().get("media", 702, Media.class);
        // With a Media passed in, parentTile uses its id 702 and the action name "More" as the ad
        // context, not parentId 5.
        Intent intent = open(new OpenAction("More", "{'action':'parentTile','parentId':'5'}"), more);
        assertEquals(702, intent.getLongExtra(KioskActivity.EXTRA_MEDIA_ID, 0));
        assertEquals("More", intent.getStringExtra("EXTRA_ACTIVITY_AD_CONTEXT"));
    }

    @Test
    public void launchAppFallsBackToTheStore() {
        String launchApp = "{'action':'launchApp','launch_android':'whbapp://home','android_store_url':'http://store.example/'}";
        assertEquals("http://store.example/", open(launchApp).getDataString());
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("whbapp://home")),
                ShadowResolveInfo.newResolveInfo("WHB", "com.example.whbapp", "com.example.whbapp.Home"));
        assertEquals("whbapp://home", open(launchApp).getDataString());
    }
}
