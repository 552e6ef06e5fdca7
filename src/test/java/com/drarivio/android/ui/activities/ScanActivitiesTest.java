package com.drarivio.android.ui.activities;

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
import android.webkit.WebView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.fragments.AboutFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanActivitiesTest {

    @Before
    public void installScanner() throws Exception {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, filter);
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Answers the scan the activity started; null contents cancel it. */
    private static Intent scan(Activity activity, String contents, String format) {
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(activity).receiveResult(scan, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void qrScanOpensTheScannedPage() {
        QrUrlScanActivity activity = start(QrUrlScanActivity.class, null);
        Intent page = scan(activity, "http://www.whb.example/promo", "QR_CODE");
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://www.whb.example/promo", page.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void qrScanRunsActionLinksAndCancelCloses() {
        QrUrlScanActivity activity = start(QrUrlScanActivity.class, null);
        Intent about = scan(activity, "drarivio://openaction?serviceName=getAbout&name=About", "QR_CODE");
        assertEquals(AboutFragment.class.getName(), about.getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));

        QrUrlScanActivity cancelled = start(QrUrlScanActivity.class, null);
        assertNull(scan(cancelled, null, null));
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void scanToUrlAppendsTheTrimmedCode() {
        Intent intent = new Intent().putExtra("EXTRA_URL", "http://shop.example/item?upc=")
                .putExtra("EXTRA_ACTIVITY_TITLE", "Item");
        ScanToUrlActivity activity = start(ScanToUrlActivity.class, intent);
        Intent page = scan(activity, "012345678905", "UPC_A");
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://shop.example/item?upc=01234567890", page.getDataString());
        assertEquals("Item", page.getStringExtra("EXTRA_ACTIVITY_TITLE"));
        assertTrue(activity.isFinishing());

        ScanToUrlActivity cancelled = start(ScanToUrlActivity.class, intent);
        assertNull(scan(cancelled, null, null));
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void scanMenuLoadsTheCodeInTheSamePage() {
        Intent intent = new Intent().setData(Uri.parse("http://shop.example/cart"))
                .putExtra("EXTRA_ADD_TO_CART_URL", "http://shop.example/add?upc=");
        WebViewWithScanActivity activity = start(WebViewWithScanActivity.class, intent);
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("http://shop.example/cart", shadowOf(webView).getLastLoadedUrl());

        assertTrue(shadowOf(activity).clickMenuItem(1));
        assertNull(scan(activity, "4006381333931", "EAN_13"));
        assertEquals("http://shop.example/add?upc=4006381333931", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }
}
