package com.drarivio.android.ui.views;

import static com.drarivio.android.ui.CoreTestSetup.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.drarivio.android.ui.CoreTestSetup;
import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.KioskActivity;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.fragments.AboutFragment;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.Drarivio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        CoreTestSetup.startApp();
    }

    /** The kiosk screen for the "Home" tiles, opened by an action link as the app opens it. */
    private KioskActivity openHomeTiles() {
        OpenAction tiles = OpenAction.fromUrl(Uri.parse("drarivio://openaction?action=parentTile&parentId=702&parentName=Home"));
        ((DrarivioApplication) app).getKioskActionHandler().parseAction(tiles, null, app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        KioskActivity screen = Robolectric.buildActivity(KioskActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    private static List<String> metrics() {
        return PlatformServer.get().sentMetrics();
    }

    @Test
    public void theScreensAdContextGetsAnInHouseAdThatCyclesAndOpensOnClick() {
        AdView adView = openHomeTiles().findViewById(R.id.adView);
        View ad = adView.getChildAt(0);
        assertTrue(ad instanceof ImageView);
        assertTrue(ad.isShown());
        assertTrue(metrics().contains("VIEW_PROMO:501"));

        ad.performClick();
        idle();
        assertTrue(metrics().contains("AD_CLICK:501"));
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Uri.parse("http://ads.whb.example/home-1"), web.getData());
        assertTrue(web.getBooleanExtra("EXTRA_HIDE_ADS", false));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AdView.sCycleTimeSeconds));
        assertTrue(metrics().contains("VIEW_PROMO:502"));
        assertTrue(adView.getChildAt(0) != ad);
    }

    @Test
    public void aNewAdContextReloadsAndAContextWithoutAdsHidesTheAd() {
        KioskActivity screen = openHomeTiles();
        AdView adView = screen.findViewById(R.id.adView);

        screen.setAdContext("Podcasts");
        idle();
        assertTrue(metrics().contains("VIEW_PROMO:503"));
        assertTrue(adView.getChildAt(0).isShown());

        screen.setAdContext("Podcast List");
        idle();
        assertEquals(View.GONE, adView.getChildAt(0).getVisibility());
    }

    @Test
    public void noBannersWhenTheyAreTurnedOff() {
        Drarivio.getSettings().setOverrides(Collections.singletonMap("adBannersEnabled", "false"));

        AdView adView = openHomeTiles().findViewById(R.id.adView);

        assertEquals(0, adView.getChildCount());
        assertTrue(metrics().toString(), !metrics().toString().contains("VIEW_PROMO"));
    }

    @Test
    public void clicksDialOnlyWhenSomethingCanDialThenFollowActionLinks() {
        AdClickHandler.handleClick(502, "http://ads.whb.example/ignored", "8165550500", app);
        assertNull(shadowOf(app).getNextStartedActivity());

        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:8165550500"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        AdClickHandler.handleClick(502, null, "8165550500", app);
        assertEquals(Uri.parse("tel:8165550500"), shadowOf(app).getNextStartedActivity().getData());

        AdClickHandler.handleClick(501, "drarivio://openaction?serviceName=getAbout", " ", app);
        assertEquals(AboutFragment.class.getName(), shadowOf(app).getNextStartedActivity().getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));

        AdClickHandler.handleClick(503, " ", null, app);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(metrics().containsAll(Arrays.asList("AD_CLICK:502", "AD_CLICK:501", "AD_CLICK:503")));
    }
}
