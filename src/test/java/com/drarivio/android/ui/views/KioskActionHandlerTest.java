package com.drarivio.android.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.EventDetails;
import com.drarivio.android.ui.activities.FlashlightActivity;
import com.drarivio.android.ui.activities.KioskActivity;
import com.drarivio.android.ui.activities.LocationDetails;
import com.drarivio.android.ui.activities.LoginActivity;
import com.drarivio.android.ui.activities.QrUrlScanActivity;
import com.drarivio.android.ui.activities.ScanToUrlActivity;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.activities.WebViewWithScanActivity;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.fragments.AboutFragment;
import com.drarivio.android.ui.fragments.DealsFragment;
import com.drarivio.android.ui.fragments.EventsFragment;
import com.drarivio.android.ui.fragments.LocationsFragment;
import com.drarivio.android.ui.fragments.ProductsFragment;
import com.drarivio.android.ui.fragments.ProfileFragment;
import com.drarivio.android.ui.fragments.RewardsFragment;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.Event;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.entities.Reward;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.AuthenticationService;
import com.drarivio.sdk.services.Drarivio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KioskActionHandlerTest {
    private Activity host;

    @Before
    public void setUp() {
        PlatformServer.reset();
        host = Robolectric.buildActivity(KioskActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent open(OpenAction action, Media media) {
        while (shadowOf(host).getNextStartedActivity() != null) {
        }
        ((DrarivioApplication) host.getApplication()).getKioskActionHandler().parseAction(action, media, host);
        idle();
        return shadowOf(host).getNextStartedActivity();
    }

    private Intent open(String openAction) {
        return open(new OpenAction("Tile", openAction), null);
    }

    @SuppressWarnings("unchecked")
    private static Activity starts(Intent intent, Class<?> screen) throws Exception {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
        idle();
        assertFalse(activity.isFinishing());
        return activity;
    }

    private static void signIn() {
        AuthenticationService.login("dj@whb.example", "secret1", null);
        idle();
    }

    @Test
    public void actionLinkOpensTheFetchedDeal() throws Exception {
        Intent intent = open(OpenAction.fromUrl(Uri.parse("drarivio://openaction?serviceName=getDeals&id=101&name=Coffee")), null);
        Deal deal = intent.getParcelableExtra("com.drarivio.android.ui.activities.DealDetails.EXTRA_DEAL");
        assertEquals("Free Coffee", deal.getName());
        assertEquals("Coffee", intent.getStringExtra("EXTRA_ACTIVITY_TITLE"));
        starts(intent, DealDetails.class);
    }

    @Test
    public void detailRoutesFetchByIdAndUnknownIdsOpenNothing() throws Exception {
        Intent location = open("{\"serviceName\":\"getLocations\",\"id\":\"11\"}");
        assertEquals(11, ((Location) location.getParcelableExtra(LocationDetails.EXTRA_LOCATION)).getId());
        starts(location, LocationDetails.class);
        Intent event = open("{\"serviceName\":\"getEvents\",\"id\":\"301\"}");
        assertEquals("Live Broadcast", ((Event) event.getParcelableExtra("com.drarivio.android.ui.activities.EventDetails.EXTRA_EVENT")).getName());
        starts(event, EventDetails.class);
        Intent reward = open("{\"serviceName\":\"getRewards\",\"id\":\"201\"}");
        assertEquals("WHB Mug", ((Reward) reward.getParcelableExtra("com.drarivio.android.ui.activities.DealDetails.EXTRA_DEAL")).getName());
        starts(reward, DealDetails.class);

        assertNull(open("{\"serviceName\":\"getDeals\",\"id\":\"999\"}"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void listRoutesOpenTheirFragmentWithItsExtras() throws Exception {
        String[][] routes = {
                {"{\"serviceName\":\"getProfile\"}", ProfileFragment.class.getName()},
                {"{\"serviceName\":\"getAbout\"}", AboutFragment.class.getName()},
                {"{\"serviceName\":\"getLocations\",\"locationType\":\"station\"}", LocationsFragment.class.getName()},
                {"{\"serviceName\":\"getEvents\",\"id\":\"x\"}", EventsFragment.class.getName()},
                {"{\"serviceName\":\"getDeals\"}", DealsFragment.class.getName()},
                {"{\"serviceName\":\"getRewards\",\"id\":\"0\"}", RewardsFragment.class.getName()},
                {"{\"serviceName\":\"getProducts\",\"filters\":\"color=blue\",\"productTypes\":\"merch\"}", ProductsFragment.class.getName()},
        };
        signIn();
        for (String[] route : routes) {
            Intent intent = open(route[0]);
            assertEquals(route[1], intent.getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));
            assertEquals("Tile", intent.getStringExtra("EXTRA_ACTIVITY_TITLE"));
            AppCompatActivity screen = (AppCompatActivity) starts(intent, DrarivioFragmentActivity.class);
            assertEquals(route[1], screen.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getName());
            if (route[1].equals(LocationsFragment.class.getName())) {
                assertEquals("station", intent.getStringExtra("EXTRA_LOCATION_TYPE"));
            }
        }
        Intent products = open(routes[6][0]);
        assertEquals("color=blue", products.getStringExtra("EXTRA_FILTERS"));
        assertEquals("merch", products.getStringExtra("EXTRA_PRODUCT_TYPES"));
    }

    @Test
    public void helpFlashlightAndUrlRoutes() throws Exception {
        Intent help = open("{\"serviceName\":\"getHelp\"}");
        assertEquals("http://www.whb.example/help", help.getDataString());
        starts(help, WebViewActivity.class);
        starts(open("{\"serviceName\":\"getFlashlight\"}"), FlashlightActivity.class);
        Intent custom = open("{\"action\":\"URL\",\"custom_url\":\"http://www.whb.example/contests\"}");
        assertEquals("http://www.whb.example/contests", custom.getDataString());
        starts(custom, WebViewActivity.class);
        Intent call = open("{\"url\":\"tel:8165550810\"}");
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:8165550810", call.getDataString());
        assertNull(open("{\"action\":\"URL\"}"));
    }

    @Test
    public void parentTileTakesTheMediaOrTheParentId() throws Exception {
        Media more = PlatformServer.get().get("media", 702, Media.class);
        Intent fromMedia = open(new OpenAction("More", "{\"action\":\"parentTile\",\"parentId\":\"5\"}"), more);
        assertEquals(702, fromMedia.getLongExtra(KioskActivity.EXTRA_MEDIA_ID, 0));
        assertEquals("More", fromMedia.getStringExtra("EXTRA_ACTIVITY_METRIC_NAME"));
        assertEquals("More", fromMedia.getStringExtra("EXTRA_ACTIVITY_AD_CONTEXT"));
        starts(fromMedia, KioskActivity.class);

        Intent fromId = open("{\"action\":\"parentTile\",\"parentId\":\"702\",\"parentName\":\"Extras\"}");
        assertEquals(702, fromId.getLongExtra(KioskActivity.EXTRA_MEDIA_ID, 0));
        assertEquals("Extras", fromId.getStringExtra("EXTRA_ACTIVITY_AD_CONTEXT"));
        assertFalse(open("{\"action\":\"parentTile\",\"parentId\":\"abc\"}").hasExtra(KioskActivity.EXTRA_MEDIA_ID));
    }

    @Test
    public void launchAppFallsBackToTheStore() throws Exception {
        String launchApp = "{\"action\":\"launchApp\",\"launch_android\":\"whbapp://home\",\"android_store_url\":\"http://store.example/whb\"}";
        assertEquals("http://store.example/whb", open(launchApp).getDataString());

        ComponentName app = new ComponentName("com.example.whbapp", "com.example.whbapp.Home");
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("whbapp");
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(app, filter);
        assertEquals("whbapp://home", open(launchApp).getDataString());
    }

    @Test
    public void scanRoutesOpenTheirScreens() throws Exception {
        signIn();
        starts(open("{\"action\":\"qrscanurl\"}"), QrUrlScanActivity.class);

        Intent scanToUrl = open("{\"action\":\"scanToUrl\",\"scan_to_url\":\"http://shop.example/item?upc=\",\"url_title\":\"Item\"}");
        assertEquals("http://shop.example/item?upc=", scanToUrl.getStringExtra("EXTRA_URL"));
        assertEquals("Item", scanToUrl.getStringExtra("EXTRA_ACTIVITY_TITLE"));
        starts(scanToUrl, ScanToUrlActivity.class);

        Intent withScan = open("{\"action\":\"urlWithScan\",\"scan_to_url\":\"http://shop.example/add?upc=\","
                + "\"default_url\":\"http://shop.example/cart?u=${uid}&t=${token}\"}");
        assertEquals("http://shop.example/add?upc=", withScan.getStringExtra("EXTRA_ADD_TO_CART_URL"));
        assertEquals("http://shop.example/cart?u=42&t=" + Drarivio.getToken().getToken(), withScan.getDataString());
        starts(withScan, WebViewWithScanActivity.class);
    }

    @Test
    public void loginRequiredSendsAnAnonymousUserToLogin() throws Exception {
        String about = "{\"serviceName\":\"getAbout\",\"login_required\":\"true\"}";
        Intent login = open(new OpenAction("About", about), null);
        assertEquals("About", ((OpenAction) login.getParcelableExtra(KioskActionHandler.EXTRA_KIOSK_ACTION)).getName());
        assertTrue(login.getBooleanExtra("EXTRA_DELETE_ANONYMOUS_USER", false));
        assertEquals("About", login.getStringExtra("EXTRA_ACTIVITY_TITLE"));
        starts(login, LoginActivity.class);

        signIn();
        assertEquals(DrarivioFragmentActivity.class.getName(), open(about).getComponent().getClassName());
    }
}
