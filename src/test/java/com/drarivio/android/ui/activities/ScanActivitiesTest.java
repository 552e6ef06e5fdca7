/*
 * Tests three screens that launch the ZXing scanner and act on its reply: opening a scanned URL,
 * appending a scanned code to a base URL, and loading an add-to-cart URL in the same web view.
 * Before each test a fake scanner app is registered so the scan intent resolves. answer() then
 * plays the scanner's reply and returns whatever the screen opens next.
 */
package com.drarivio.android.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.drarivio.android.ui.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanActivitiesTest {

    @Before
    public void installScanner() {
        String zxing = "com.google.zxing.client.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(zxing + ".SCAN")
                .addCategory(Intent.CATEGORY_DEFAULT), ShadowResolveInfo.newResolveInfo("Scanner", zxing, zxing + ".Capture"));
    }

    /** Answers the scan the screen started (null contents cancel it) and returns what it opens next. */
    private static Intent answer(Activity screen, String contents, String format) {
        // Replies to the last started activity, which is the scan request, so the screen's
        // onActivityResult receives it.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(),
                contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format));
        // Idles so that work posted by the result handler runs before the next started activity is
        // read.
        ShadowLooper.idleMainLooper();
        return shadowOf(screen).getNextStartedActivity();
    }

    private static Activity start(Class<? extends Activity> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void scanOpensTheUrlAndCancelCloses() {
        Activity qr = start(QrUrlScanActivity.class, null);
        Intent page = answer(qr, "http://whb.example/p", "QR_CODE");
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://whb.example/p", page.getDataString());
        assertTrue(qr.isFinishing());
        Activity toUrl = start(ScanToUrlActivity.class, new Intent().putExtra("EXTRA_URL", "http://s.example/?upc="));
        // Scanning UPC-A 012345678905 appends 01234567890, the scanned digits without the last
        // one, to the EXTRA_URL base.
        assertEquals("http://s.example/?upc=01234567890", answer(toUrl, "012345678905", "UPC_A").getDataString());
        assertTrue(toUrl.isFinishing());
        for (Class<? extends Activity> type : List.of(QrUrlScanActivity.class, ScanToUrlActivity.class)) {
            Activity cancelled = start(type, null);
            // A cancelled scan opens nothing and finishes the screen, for both screen types.
            assertNull(answer(cancelled, null, null));
            assertTrue(cancelled.isFinishing());
        }
    }

    @Test
    public void scanMenuLoadsTheCodeInTheSamePage() {
        Activity cart = start(WebViewWithScanActivity.class, new Intent().putExtra("EXTRA_ADD_TO_CART_URL", "http://s.example/?add="));
        // The menu item with id 1 starts the scan; the result is loaded into the screen's own
        // WebView, so nothing new is started and the screen stays open.
        assertTrue(shadowOf(cart).clickMenuItem(1));
        assertNull(answer(cart, "4006381333931", "EAN_13"));
        assertEquals("http://s.example/?add=4006381333931", shadowOf((WebView) cart.findViewById(R.id.webview)).getLastLoadedUrl());
        assertFalse(cart.isFinishing());
    }
}
