package com.drarivio.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.LocationDetails;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.server.PlatformServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PlatformServer.reset();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity host(Intent intent) {
        Activity activity = Robolectric.buildActivity(DrarivioFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Intent listIntent() {
        return new Intent(app, DrarivioFragmentActivity.class)
                .putExtra("EXTRA_FRAGMENT_CLASS_NAME", LocationsFragment.class.getName());
    }

    @Test
    public void listsLocationsNearestFirstAndTapOpensDetails() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.084);
        here.setLongitude(-94.582);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        Activity activity = host(listIntent());
        ListAdapter rows = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        assertEquals(3, rows.getCount());
        assertEquals("Sports 96.5", ((Location) rows.getItem(0)).getName());

        rows.getView(0, null, null).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(((DrarivioApplication) app).getLocationDetailsClass().getName(), details.getComponent().getClassName());
        assertEquals(13, ((Location) details.getParcelableExtra(LocationDetails.EXTRA_LOCATION)).getId());
    }

    @Test
    public void startedForResultReturnsTheTappedLocation() {
        Activity activity = host(listIntent());
        shadowOf(activity).setCallingActivity(new ComponentName(app, "com.drarivio.whb.activities.MainActivity"));
        ListView list = activity.findViewById(android.R.id.list);

        list.getAdapter().getView(1, null, list).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Location picked = shadowOf(activity).getResultIntent().getParcelableExtra("EXTRA_SELECTED_LOCATION");
        assertEquals(12, picked.getId());
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void kioskLocationTypeFiltersTheList() {
        Activity kiosk = Robolectric.buildActivity(Activity.class).setup().get();
        ((DrarivioApplication) app).getKioskActionHandler().parseAction(new OpenAction("Venues",
                "{\"serviceName\":\"getLocations\",\"locationType\":\"venue\"}"), null, kiosk);

        Activity activity = host(shadowOf(kiosk).getNextStartedActivity());

        assertEquals(0, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
    }
}
