package com.drarivio.android.ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {
    private Activity activity;
    private WebView webView;

    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        static String postedUrl;
        static byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    private WebViewClient open(Intent intent) {
        activity = Robolectric.buildActivity(WebViewActivity.class, intent.setClass(RuntimeEnvironment.getApplication(),
                WebViewActivity.class)).setup().get();
        webView = activity.findViewById(R.id.webview);
        return shadowOf(webView).getWebViewClient();
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void postDataIsPosted() {
        open(new Intent().setData(Uri.parse("http://shop.example/login")).putExtra("EXTRA_POST_DATA", "user=dj"));
        assertEquals("http://shop.example/login", PostingWebView.postedUrl);
        assertArrayEquals("user=dj".getBytes(StandardCharsets.UTF_8), PostingWebView.postedData);
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void mailSmsPhoneAndIntentLinksGoToOtherApps() {
        WebViewClient client = open(new Intent().setData(Uri.parse("http://www.whb.example/")));
        for (String link : new String[]{"mailto:studio@whb.example", "sms:8165550810", "SMSTO:8165550810"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link));
            Intent send = started();
            assertEquals(Intent.ACTION_SENDTO, send.getAction());
            assertEquals(link, send.getDataString());
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:8165550810"));
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;component=x/.Y;end"));
        Intent other = started();
        assertEquals("zxing://scan/", other.getDataString());
        assertTrue(other.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(other.getComponent());
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.whb.example/next"));
        assertNull(started());
    }

    @Test
    public void pdfOpensInAViewerOrFallsBackToTheOnlineViewer() {
        WebViewClient client = open(new Intent().setData(Uri.parse("http://www.whb.example/")));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.whb.example/guide.PDF"));
        Intent view = started();
        assertEquals("application/pdf", view.getType());
        assertEquals("http://www.whb.example/guide.PDF", view.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.whb.example/guide.pdf"));
        assertEquals("https://docs.google.com/viewer?url=http://www.whb.example/guide.pdf",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void fileChooserHandsBackThePickedFileOrNothing() {
        open(new Intent().setData(Uri.parse("http://www.whb.example/upload")));
        final Uri[][] picked = new Uri[2][];
        for (int i = 0; i < 2; i++) {
            final int attempt = i;
            shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
                @Override
                public void onReceiveValue(Uri[] value) {
                    picked[attempt] = value;
                }
            }, null);
            Intent chooser = started();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertEquals("image/*", pick.getType());
            shadowOf(activity).receiveResult(chooser, i == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    new Intent().setData(Uri.parse("content://media/photo/7")));
        }
        assertArrayEquals(new Uri[]{Uri.parse("content://media/photo/7")}, picked[0]);
        assertNull(picked[1]);
    }

    @Test
    public void sslErrorAsksWhetherToContinue() {
        WebViewClient client = open(new Intent().setData(Uri.parse("https://www.whb.example/")));
        final String[] answer = new String[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        SslError expired = new SslError(SslError.SSL_EXPIRED,
                new SslCertificate("www.whb.example", "Test CA", new Date(), new Date()), "https://www.whb.example/");
        client.onReceivedSslError(webView, handler, expired);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Certificate has expired. This connection may not be secure. Do you want to continue?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("proceed", answer[0]);
        assertFalse(activity.isFinishing());

        client.onReceivedSslError(webView, handler, expired);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", answer[0]);
        assertTrue(activity.isFinishing());
    }
}
