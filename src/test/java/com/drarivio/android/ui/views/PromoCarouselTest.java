package com.drarivio.android.ui.views;

import static com.drarivio.android.ui.CoreTestSetup.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.ImageView;

import com.drarivio.android.ui.CoreTestSetup;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.Drarivio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromoCarouselTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Before
    public void setUp() {
        CoreTestSetup.startApp();
    }

    @After
    public void tearDown() {
        System.clearProperty("drarivio.data");
        PlatformServer.reset();
    }

    private PromoCarousel show() {
        PromoCarousel carousel = new PromoCarousel(activity);
        activity.setContentView(carousel);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return carousel;
    }

    private static void idleSeconds(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static View page(PromoCarousel carousel, int position) {
        PagerAdapter adapter = carousel.getAdapter();
        Object key = adapter.instantiateItem(carousel, position);
        for (int i = 0; i < carousel.getChildCount(); i++) {
            if (adapter.isViewFromObject(carousel.getChildAt(i), key)) {
                return carousel.getChildAt(i);
            }
        }
        throw new AssertionError("No page " + position);
    }

    private static List<String> metrics() {
        return PlatformServer.get().sentMetrics();
    }

    @Test
    public void homePromosTakeTurnsAndOpenOnClick() {
        Drarivio.getSettings().setOverrides(Collections.singletonMap("promoCycleTimeInSeconds", "3"));
        PromoCarousel carousel = show();
        assertEquals(2, carousel.getAdapter().getCount());
        assertEquals(0, carousel.getCurrentItem());

        idleSeconds(4);
        assertEquals(1, carousel.getCurrentItem());
        idleSeconds(4);
        assertEquals(0, carousel.getCurrentItem());

        page(carousel, 0).performClick();
        idle();
        assertTrue(metrics().contains("AD_CLICK:601"));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Uri.parse("http://www.whb.example/promo-1"), web.getData());
    }

    @Test
    public void anAddedImageStaysFirstAcrossReloads() {
        PromoCarousel carousel = show();
        carousel.addImage(null);
        carousel.updatePromosAds();
        idle();

        assertEquals(3, carousel.getAdapter().getCount());
        page(carousel, 0).performClick();
        page(carousel, 1).performClick();
        idle();
        assertFalse(metrics().toString(), metrics().contains("AD_CLICK:0"));
        assertTrue(metrics().contains("AD_CLICK:601"));
    }

    @Test
    public void aFailureShowsTheDefaultImageUnlessItIsAConnectionProblem() throws Exception {
        File broken = File.createTempFile("promos", ".json");
        broken.deleteOnExit();
        Files.write(broken.toPath(), "{\"promos\": {}}".getBytes("UTF-8"));
        System.setProperty("drarivio.data", broken.getPath());
        PlatformServer.reset();

        PromoCarousel carousel = show();
        assertEquals(1, carousel.getAdapter().getCount());
        ImageView image = (ImageView) page(carousel, 0);
        assertEquals(R.drawable.promo_default, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        carousel = show();
        assertEquals(0, carousel.getAdapter().getCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
