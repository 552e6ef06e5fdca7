package com.drarivio.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.fragments.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static Intent page(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).setData(Uri.parse(url));
    }

    private static String finishLoading(Activity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }

    @Test
    public void lineUpPageLoadsWithItsColourAndKeepsItsTitle() {
        Intent intent = page("http://www.whb.example/lineup").putExtra("EXTRA_ACTIVITY_TITLE", "Line Up")
                .putExtra("EXTRA_BACKGROUND_COLOR_HEX", "#000000");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("http://www.whb.example/lineup", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Color.BLACK, shadowOf(webView).getBackgroundColor());
        assertEquals("Line Up", finishLoading(activity));
    }

    @Test
    public void withoutATitleThePageNamesTheScreen() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, page("http://ads.whb.example/home-1")).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(webView.getTitle(), finishLoading(activity));
    }

    @Test
    public void backGoesBackInThePageFirst() {
        Intent help = new Intent(RuntimeEnvironment.getApplication(), DrarivioFragmentActivity.class)
                .putExtra("EXTRA_FRAGMENT_CLASS_NAME", WebViewFragment.class.getName())
                .putExtra("EXTRA_WEB_URL", "http://www.whb.example/help");
        Activity[] screens = {
                Robolectric.buildActivity(WebViewActivity.class, page("http://www.whb.example/lineup")).setup().get(),
                Robolectric.buildActivity(DrarivioFragmentActivity.class, help).setup().get()};
        for (Activity screen : screens) {
            WebView webView = screen.findViewById(R.id.webview);
            shadowOf(webView).setCanGoBack(true);
            screen.onBackPressed();
            assertEquals(1, shadowOf(webView).getGoBackInvocations());
            assertFalse(screen.isFinishing());
            shadowOf(webView).setCanGoBack(false);
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void fragmentIsAddedOnceAcrossARestore() {
        Intent help = new Intent(RuntimeEnvironment.getApplication(), DrarivioFragmentActivity.class)
                .putExtra("EXTRA_FRAGMENT_CLASS_NAME", WebViewFragment.class.getName());
        AppCompatActivity activity = Robolectric.buildActivity(DrarivioFragmentActivity.class, help).setup()
                .recreate().get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }
}
