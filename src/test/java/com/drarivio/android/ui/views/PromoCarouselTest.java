/*
 * Tests PromoCarousel, a pager of home promos shown on a plain activity. show sets a new carousel
 * as the content and lets 0.1 s pass. waitSeconds advances the main looper in 100 ms steps and
 * calls computeScroll so page-scroll animations progress. click instantiates a page, clicks its
 * newest child and returns the started intent. The tests cover auto-cycling, click-through with a
 * metric, an added image across reloads, and failures with and without a network.
 */
package com.drarivio.android.ui.views;

import static com.drarivio.android.ui.CoreTestSetup.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.Drarivio;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.*;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PromoCarouselTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private PromoCarousel carousel;

    @Before
    public void setUp() {
        startApp();
    }

    private void show() {
        activity.setContentView(carousel = new PromoCarousel(activity));
        waitSeconds(0.1);
    }

    /** Lets time pass, with the frames that move a page scroll along. */
    private void waitSeconds(double seconds) {
        // Runs seconds times 10 steps of 100 ms each: 0.1 gives one step and 4 gives 40.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            carousel.computeScroll();
        }
    }

    private Intent click(int page) {
        // instantiateItem adds the page's view as the last child, which is why the click goes to
        // that child.
        carousel.getAdapter().instantiateItem(carousel, page);
        carousel.getChildAt(carousel.getChildCount() - 1).performClick();
        idle();
        return nextStarted();
    }

    @Test
    public void homePromosTakeTurnsOpenOnClickAndAnAddedImageStaysFirstAcrossReloads() {
        // With a 3-second cycle and two promos, 4 seconds moves from page 0 to page 1, and another
        // 4 wraps back to page 0.
        Drarivio.getSettings().setOverrides(Map.of("promoCycleTimeInSeconds", "3"));
        show();
        assertEquals(2, carousel.getAdapter().getCount());
        waitSeconds(4);
        assertEquals(1, carousel.getCurrentItem());
        waitSeconds(4);
        assertEquals(0, carousel.getCurrentItem());

        Intent web = click(0);
        // Clicking promo page 0 records AD_CLICK:601 and opens its link in WebViewActivity.
        assertTrue(PlatformServer.get().sentMetrics().contains("AD_CLICK:601"));
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.whb.example/promo-1", web.getDataString());

        // addImage(null) adds a page that opens nothing. After updatePromosAds reloads, there are
        // 3 pages with the added one first, which pushes promo 1 to page 1.
        carousel.addImage(null);
        carousel.updatePromosAds();
        idle();
        assertEquals(3, carousel.getAdapter().getCount());
        assertNull(click(0));
        assertEquals(web.getData(), click(1).getData());
    }

    private Intent clickShownPage() {
        for (int i = 0; i < carousel.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the carousel's scroll
            // position.
            if (carousel.getChildAt(i).getLeft() == carousel.getScrollX()) carousel.getChildAt(i).performClick();
        }
        idle();
        return nextStarted();
    }

    @Test
    public void aReloadAndAnAddedImageReplaceThePagesShown() {
        show();
        carousel.updatePromosAds();
        idle();
        // Here the image is added after the reload, yet it still takes page 0.
        carousel.addImage(null);
        waitSeconds(0.1);
        assertEquals(3, carousel.getChildCount());
        carousel.setCurrentItem(0, false);
        waitSeconds(0.1);
        assertNull(clickShownPage());
        carousel.setCurrentItem(1, false);
        waitSeconds(0.1);
        assertEquals("http://www.whb.example/promo-1", clickShownPage().getDataString());
    }

    @Test
    public void aFailureShowsTheDefaultImageUntilALoadSucceedsUnlessItIsAConnectionProblem() throws Exception {
        // Points PlatformServer at a data file holding an empty promos object for this one reset,
        // then clears the property so later resets use the default data.
        Path data = Files.writeString(Files.createTempFile("promos", ".json"), "{\"promos\": {}}");
        data.toFile().deleteOnExit();
        System.setProperty("drarivio.data", data.toString());
        PlatformServer.reset();
        System.clearProperty("drarivio.data");

        show();
        // An empty result still gives one page, showing promo_default, and no dialog.
        assertEquals(1, carousel.getAdapter().getCount());
        carousel.getAdapter().instantiateItem(carousel, 0);
        assertEquals(R.drawable.promo_default, shadowOf(((ImageView) carousel.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertNull(ShadowDialog.getLatestDialog());
        PromoCarousel failed = carousel;

        // With no active network the failure counts as a connection problem: the carousel has no
        // pages and a dialog is shown.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        show();
        assertEquals(0, carousel.getAdapter().getCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // After a reset restores the promos, reattaching the carousel that first failed loads both
        // of them.
        PlatformServer.reset();
        activity.setContentView(failed);
        idle();
        assertEquals(2, failed.getAdapter().getCount());
    }
}
