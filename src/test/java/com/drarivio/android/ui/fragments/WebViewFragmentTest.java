package com.drarivio.android.ui.fragments;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.*;
import android.support.v7.app.AlertDialog;
import android.webkit.*;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.reflector.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {
    private WebViewActivity activity;
    private WebView webView;
    private WebViewClient client;
    /**
     * Set by the test's SslErrorHandler to the name of the last method the client called on it.
     */
    private String sslAnswer;

    /**
     * Records the URL and body of each postUrl call in a static field that the test reads
     * directly.
     */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        static String posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // The body bytes are turned back into text with the platform default charset; the
            // test's body is plain ASCII.
            posted = url + " " + new String(postData);
        }
    }

    /**
     * Answers true for R.bool.drarivio_pdf_download_enabled and passes every other id to the real
     * getBoolean, so other boolean resources keep their values.
     */
    @Implements(Resources.class)
    public static class PdfDownloads extends ShadowResources {
        @RealObject Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            return id == R.bool.drarivio_pdf_download_enabled || Reflector.reflector(Bools.class, real).getBoolean(id);
        }
    }

    @ForType(Resources.class)
    interface Bools {
        @Direct boolean getBoolean(int id);
    }

    private ActivityController<WebViewActivity> open(Intent intent) {
        var controller = Robolectric.buildActivity(WebViewActivity.class, intent.setData(Uri.parse("https://whb.example/"))).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        client = shadowOf(webView).getWebViewClient();
        return controller;
    }

    /**
     * Asserts that the client takes the link over instead of loading it, then returns the intent
     * it started, or null if none.
     */
    private Intent follow(String link) {
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Reports a finished load to the client, then reads the action bar title, which may have been
     * updated during that callback.
     */
    private String titleAfterLoading() {
        client.onPageFinished(webView, "https://whb.example/");
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void pageLoadsWithItsColourAndKeepsItsTitleOrTakesThePageTitle() {
        // A title extra survives loading and the background comes from the hex extra; with no
        // title the page's own title is used.
        open(new Intent().putExtra("EXTRA_ACTIVITY_TITLE", "Line Up").putExtra("EXTRA_BACKGROUND_COLOR_HEX", "#000000"));
        assertEquals("https://whb.example/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Color.BLACK, shadowOf(webView).getBackgroundColor());
        assertEquals("Line Up", titleAfterLoading());
        open(new Intent());
        // Robolectric's page title is the URL.
        assertEquals("https://whb.example/", titleAfterLoading());
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void postDataIsPosted() {
        // With EXTRA_POST_DATA the page is posted rather than loaded, so no plain load is
        // recorded.
        open(new Intent().putExtra("EXTRA_POST_DATA", "user=dj"));
        assertEquals("https://whb.example/ user=dj", PostingWebView.posted);
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageFirst() {
        open(new Intent());
        // The same back behaviour is checked on the activity and on the fragment in the generic
        // host.
        Activity[] screens = {activity, Robolectric.buildActivity(DrarivioFragmentActivity.class,
                new Intent().putExtra("EXTRA_FRAGMENT_CLASS_NAME", WebViewFragment.class.getName())).setup().get()};
        for (Activity screen : screens) {
            WebView page = screen.findViewById(R.id.webview);
            // While the page can go back, back steps the page back once and keeps the screen open;
            // once it cannot, back finishes the screen.
            shadowOf(page).setCanGoBack(true);
            screen.onBackPressed();
            assertEquals(1, shadowOf(page).getGoBackInvocations());
            assertFalse(screen.isFinishing());
            shadowOf(page).setCanGoBack(false);
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void mailSmsPhoneIntentAndPdfLinksGoToOtherApps() {
        open(new Intent());
        // tel links become ACTION_DIAL and the mail and sms forms ACTION_SENDTO, each with the
        // link as data; the uppercase SMSTO is handled like the lowercase forms.
        for (String link : new String[]{"mailto:dj@whb.example", "sms:8165550810", "SMSTO:8165550810", "tel:8165550810"}) {
            Intent send = follow(link);
            assertEquals(link.startsWith("tel") ? Intent.ACTION_DIAL : Intent.ACTION_SENDTO, send.getAction());
            assertEquals(link, send.getDataString());
        }
        Intent other = follow("intent://scan/#Intent;scheme=zxing;component=x/.Y;end");
        assertEquals("zxing://scan/", other.getDataString());
        assertTrue(other.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(other.getComponent());
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://whb.example/next"));

        // A .PDF link, in any case, is opened as application/pdf in another app; once
        // checkActivities makes intents that resolve to no activity fail, a .pdf link is loaded in
        // the WebView through the Google Docs viewer.
        Intent pdf = follow("http://whb.example/a.PDF");
        assertEquals("application/pdf", pdf.getType());
        assertEquals("http://whb.example/a.PDF", pdf.getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        follow("http://whb.example/a.pdf");
        assertEquals("https://docs.google.com/viewer?url=http://whb.example/a.pdf", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void fileChooserHandsBackThePickedFileOrNothing() {
        open(new Intent());
        Uri photo = Uri.parse("content://media/7");
        List<Uri[]> picked = new ArrayList<>();
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            // Each round opens the chooser, checks that it wraps an image GET_CONTENT pick, and
            // returns the result with the photo as data; OK hands back the photo, CANCELED hands
            // back null although data is set.
            shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::add, null);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertEquals("image/*", pick.getType());
            shadowOf(activity).receiveResult(chooser, result, new Intent().setData(photo));
        }
        assertArrayEquals(new Uri[]{photo}, picked.get(0));
        assertNull(picked.get(1));
    }

    @Test
    public void sslErrorIsCancelledAndGoBackLeaves() {
        open(new Intent());
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { sslAnswer = "proceed"; }
            @Override public void cancel() { sslAnswer = "cancel"; }
        };
        SslError expired = new SslError(SslError.SSL_EXPIRED,
                new SslCertificate("whb.example", "CA", new Date(), new Date()), "https://whb.example/");
        // The dialog text follows from SSL_EXPIRED; both buttons leave the handler cancelled, and
        // only the positive button also finishes the activity.
        for (int button : new int[]{BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            client.onReceivedSslError(webView, handler, expired);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Certificate has expired. This connection may not be secure. Do you want to continue?",
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(button).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("cancel", sslAnswer);
            assertEquals(button == BUTTON_POSITIVE, activity.isFinishing());
        }
    }

    @Test
    @Config(shadows = PdfDownloads.class)
    public void aFailedDownloadOpensNothingAndItsReceiverGoesWithThePage() {
        // A failed download's completion broadcast starts no activity, and after the activity is
        // destroyed no receiver is left for that broadcast.
        var controller = open(new Intent());
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://whb.example/a.pdf")));
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        activity.sendBroadcast(done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(done));
    }
}
