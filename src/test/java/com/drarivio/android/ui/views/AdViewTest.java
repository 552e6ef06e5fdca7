/*
 * Drives AdView inside a KioskActivity opened on media 702 with the "Home" ad context, then checks
 * the metrics the server records and the child view the ad view holds. The tests cover the
 * in-house ad's view, click, timed cycling and context changes, the banner switch, and a full
 * AdMob share.
 */
package com.drarivio.android.ui.views;

import static com.drarivio.android.ui.CoreTestSetup.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.KioskActivity;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.Drarivio;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    private List<String> metrics;
    private KioskActivity screen;

    @Before
    public void setUp() {
        startApp();
        // Only a reference to the server's metrics list is kept; the later contains checks rely on
        // metrics sent after this point appearing in that same list.
        metrics = PlatformServer.get().sentMetrics();
    }

    private AdView openHomeTiles() {
        // The Home context is passed as an extra, so the ad view's first choice follows the
        // screen's context.
        screen = Robolectric.buildActivity(KioskActivity.class, new Intent()
                .putExtra(KioskActivity.EXTRA_MEDIA_ID, 702L).putExtra("EXTRA_ACTIVITY_AD_CONTEXT", "Home")).setup().get();
        return screen.findViewById(R.id.adView);
    }

    @Test
    public void theScreensAdContextGetsAnInHouseAdThatOpensCyclesAndFollowsTheContext() {
        AdView adView = openHomeTiles();
        View ad = adView.getChildAt(0);
        assertTrue(ad instanceof ImageView && ad.isShown());
        assertTrue(metrics.contains("VIEW_PROMO:501"));

        // Clicking the ad records AD_CLICK for promo 501 and opens its link in WebViewActivity
        // with ads hidden there.
        ad.performClick();
        idle();
        assertTrue(metrics.contains("AD_CLICK:501"));
        Intent web = nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://ads.whb.example/home-1", web.getDataString());
        assertTrue(web.getBooleanExtra("EXTRA_HIDE_ADS", false));

        // Advancing the main looper by exactly sCycleTimeSeconds swaps in the next in-house ad,
        // promo 502, as a new child view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AdView.sCycleTimeSeconds));
        assertTrue(metrics.contains("VIEW_PROMO:502"));
        assertNotSame(ad, adView.getChildAt(0));

        // Changing the context to "Podcasts" shows promo 503.
        screen.setAdContext("Podcasts");
        idle();
        assertTrue(metrics.contains("VIEW_PROMO:503"));
        assertTrue(adView.getChildAt(0).isShown());
        // Switching to "Podcast List" leaves the child GONE rather than keeping the previous
        // context's ad.
        screen.setAdContext("Podcast List");
        idle();
        assertEquals(View.GONE, adView.getChildAt(0).getVisibility());
    }

    @Test
    public void noBannersWhenTheyAreTurnedOff() {
        // The override is set before the activity opens, so the ad view sees banners switched off
        // when it is created and adds no child.
        Drarivio.getSettings().setOverrides(Map.of("adBannersEnabled", "false"));
        assertEquals(0, openHomeTiles().getChildCount());
        assertFalse(metrics.toString().contains("VIEW_PROMO"));
    }

    /** AdView reads its settings once, when its class loads: this test gets a sandbox of its own. */
    @Test
    @Config(instrumentedPackages = "com.drarivio.android.ui.views")
    public void noInHouseShareGivesAdMobBannersWithTheContextsUnit() {
        // The share string gives Drarivio 0 and adMob 100, and AndroidAdUnits maps the Home
        // context to unit home-banner, so the first child is an AdMob view with that unit and no
        // promo is viewed.
        Drarivio.getSettings().setOverrides(Map.of("adPercentages", "Drarivio,0;adMob,100", "AndroidAdUnits", "Home,home-banner"));
        assertEquals("home-banner", ((com.google.android.gms.ads.AdView) openHomeTiles().getChildAt(0)).getAdUnitId());
        assertFalse(metrics.toString().contains("VIEW_PROMO"));
    }
}
