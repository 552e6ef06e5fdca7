package com.drarivio.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.sdk.server.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductsFragmentTest {
    @Test
    public void listsProductsOfTheTypesAndTapOpensTheirPage() {
        PlatformServer.reset();
        Activity activity = Robolectric.buildActivity(DrarivioFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DrarivioFragmentActivity.class)
                        .putExtra("EXTRA_FRAGMENT_CLASS_NAME", ProductsFragment.class.getName())
                        .putExtra("EXTRA_PRODUCT_TYPES", "ticket")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListAdapter rows = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        assertEquals(1, rows.getCount());

        rows.getView(0, null, null).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://shop.whb.example/ticket", page.getDataString());
        assertEquals("Home Opener Ticket", page.getStringExtra("EXTRA_ACTIVITY_TITLE"));
    }
}
