package com.drarivio.android.ui.activities;

import static com.drarivio.android.ui.CoreTestSetup.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.drarivio.android.ui.CoreTestSetup;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.fragments.AboutFragment;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.server.PlatformServer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String TITLE = "com.drarivio.intent.EXTRA_NOTIFICATION_TITLE";
    private static final String BODY = "com.drarivio.intent.EXTRA_NOTIFICATION_BODY";
    private static final String MESSAGE_ID = "com.drarivio.private.intent.EXTRA_MESSAGE_ID";
    private static final String DEAL_ID = "com.drarivio.intent.EXTRA_NOTIFICATION_DEAL_ID";
    private static final String IS_CHECKIN = "com.drarivio.private.intent.EXTRA_IS_CHECKIN";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        CoreTestSetup.startApp();
    }

    private static Intent notification() {
        return new Intent(RuntimeEnvironment.getApplication(), com.drarivio.whb.activities.MainActivity.class);
    }

    private static ActivityController<com.drarivio.whb.activities.MainActivity> open(Intent intent) {
        ActivityController<com.drarivio.whb.activities.MainActivity> controller =
                Robolectric.buildActivity(com.drarivio.whb.activities.MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void openingAPushShowsItAndReportsItOpened() {
        open(notification().putExtra(TITLE, "Big Game").putExtra(BODY, "Tune in at 7").putExtra(MESSAGE_ID, 77L));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Big Game", shadowOf(dialog).getTitle().toString());
        assertEquals("Tune in at 7", shadowOf(dialog).getMessage().toString());
        assertEquals("OPENED", PlatformServer.get().messageStatuses().get(77L));
    }

    @Test
    public void aTitleOnlyPushIsTheMessage() {
        open(notification().putExtra(TITLE, "Big Game"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("", shadowOf(dialog).getTitle().toString());
        assertEquals("Big Game", shadowOf(dialog).getMessage().toString());
        assertTrue(PlatformServer.get().messageStatuses().isEmpty());
    }

    @Test
    public void linkBodiesOpenTheirPageOrAction() {
        open(notification().putExtra(TITLE, "News").putExtra(BODY, "http://www.whb.example/news"));
        Intent web = nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Uri.parse("http://www.whb.example/news"), web.getData());

        open(notification().putExtra(BODY, "drarivio://openaction?serviceName=getAbout&name=About%20Us"));
        Intent about = nextStarted();
        assertEquals(AboutFragment.class.getName(), about.getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));
        assertEquals("About Us", about.getStringExtra("EXTRA_ACTIVITY_TITLE"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aPushDealOpensTheFetchedDeal() {
        open(notification().putExtra(DEAL_ID, 101L));

        Intent details = nextStarted();
        assertEquals(DealDetails.class.getName(), details.getComponent().getClassName());
        Deal deal = details.getParcelableExtra("com.drarivio.android.ui.activities.DealDetails.EXTRA_DEAL");
        assertEquals(101L, deal.getId());

        open(notification().putExtra(DEAL_ID, 999L));
        assertNull(nextStarted());
    }

    @Test
    public void aCheckinNotificationOpensTheLocationDetailsToCheckIn() {
        Location station = CoreTestSetup.station();
        open(notification().putExtra(LocationDetails.EXTRA_LOCATION, station).putExtra(IS_CHECKIN, true));

        Intent details = nextStarted();
        assertEquals(LocationDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(station.getId(), ((Location) details.getParcelableExtra(LocationDetails.EXTRA_LOCATION)).getId());
        assertTrue(details.getBooleanExtra(IS_CHECKIN, false));
    }

    @Test
    public void nothingRunsAgainAfterARestore() {
        Intent intent = notification().putExtra(TITLE, "Big Game").putExtra(DEAL_ID, 101L)
                .putExtra(LocationDetails.EXTRA_LOCATION, CoreTestSetup.station())
                .putExtra("EXTRA_KIOSK_ACTION", new OpenAction("About", "{\"serviceName\":\"getAbout\"}"));
        ActivityController<com.drarivio.whb.activities.MainActivity> controller = open(intent);
        Set<String> started = new HashSet<>();
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            started.add(next.getComponent().getShortClassName());
        }
        assertEquals(new HashSet<>(Arrays.asList(".activities.LocationDetails", ".activities.DrarivioFragmentActivity",
                ".activities.DealDetails")), started);
        assertFalse(controller.get().getIntent().hasExtra("EXTRA_KIOSK_ACTION"));

        ShadowAlertDialog.reset();
        controller.recreate();
        idle();
        assertNull(nextStarted());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
