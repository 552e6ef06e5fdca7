package com.drarivio.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.server.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DealsFragmentTest {
    @Test
    public void dealsSortedAndTapOpensDealDetails() {
        PlatformServer.reset();
        Activity activity = Robolectric.buildActivity(DrarivioFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DrarivioFragmentActivity.class)
                        .putExtra("EXTRA_FRAGMENT_CLASS_NAME", DealsFragment.class.getName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListAdapter rows = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        assertEquals("Concert Tickets", ((Deal) rows.getItem(0)).getName());
        assertEquals("Game Day Wings", ((Deal) rows.getItem(1)).getName());
        assertEquals("Free Coffee", ((Deal) rows.getItem(2)).getName());

        rows.getView(0, null, null).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DealDetails.class.getName(), intent.getComponent().getClassName());
        Activity details = Robolectric.buildActivity(DealDetails.class, intent).setup().get();
        assertEquals("Concert Tickets", ((TextView) details.findViewById(R.id.name)).getText().toString());
        assertEquals("Two for one tickets", ((TextView) details.findViewById(R.id.description)).getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.points).getVisibility());
    }
}
