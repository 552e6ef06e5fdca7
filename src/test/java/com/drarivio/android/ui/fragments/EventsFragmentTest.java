package com.drarivio.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.EventDetails;
import com.drarivio.sdk.server.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventsFragmentTest {
    @Test
    public void listsEveryEventAndTapOpensEventDetails() {
        PlatformServer.reset();
        Activity activity = Robolectric.buildActivity(DrarivioFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DrarivioFragmentActivity.class)
                        .putExtra("EXTRA_FRAGMENT_CLASS_NAME", EventsFragment.class.getName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListAdapter rows = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        assertEquals(2, rows.getCount());

        rows.getView(1, null, null).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDetails.class.getName(), intent.getComponent().getClassName());
        Activity details = Robolectric.buildActivity(EventDetails.class, intent).setup().get();
        assertEquals("Tailgate Party", ((TextView) details.findViewById(R.id.name)).getText().toString());
        assertEquals("Before the home opener", ((TextView) details.findViewById(R.id.description)).getText().toString());
    }
}
