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
import com.drarivio.sdk.server.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RewardsFragmentTest {
    @Test
    public void rewardRowShowsPointsAndOpensDealDetailsWithThem() {
        PlatformServer.reset();
        Activity activity = Robolectric.buildActivity(DrarivioFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DrarivioFragmentActivity.class)
                        .putExtra("EXTRA_FRAGMENT_CLASS_NAME", RewardsFragment.class.getName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListAdapter rows = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        View row = rows.getView(0, null, null);
        assertEquals("100 points", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(android.R.id.text2).getVisibility());

        row.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DealDetails.class.getName(), intent.getComponent().getClassName());
        Activity details = Robolectric.buildActivity(DealDetails.class, intent).setup().get();
        assertEquals("Sideline Passes", ((TextView) details.findViewById(R.id.name)).getText().toString());
        assertEquals("100 points", ((TextView) details.findViewById(R.id.points)).getText().toString());
    }
}
