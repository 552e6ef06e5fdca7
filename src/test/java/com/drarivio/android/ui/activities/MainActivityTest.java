/*
 * Tests how MainActivity handles the extras a notification puts into its start intent: title and
 * body dialogs, link bodies, deal, check-in and kiosk-action extras, and a deal delivered while
 * the activity is already running. open() passes each intent through a Parcel first, as a real
 * notification delivery does. nextStarted from CoreTestSetup returns started activities in order,
 * and the restore case checks that nothing is handled twice.
 */
package com.drarivio.android.ui.activities;

import static com.drarivio.android.ui.CoreTestSetup.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.fragments.AboutFragment;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.whb.activities.MainActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String TITLE = "com.drarivio.intent.EXTRA_NOTIFICATION_TITLE";
    private static final String BODY = "com.drarivio.intent.EXTRA_NOTIFICATION_BODY";
    private static final String IS_CHECKIN = "com.drarivio.private.intent.EXTRA_IS_CHECKIN";

    @Before
    public void setUp() {
        startApp();
    }

    /** Delivers the intent as a notification does: through a Parcel. */
    private static ActivityController<MainActivity> open(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start before reading; otherwise createFromParcel would read from the end
        // of the written data.
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(MainActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup();
    }

    private static void assertDialog(String title, String message) {
        var dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(title, dialog.getTitle().toString());
        assertEquals(message, dialog.getMessage().toString());
    }

    @Test
    public void aPushShowsItsDialogAndIsReportedOpened() {
        open(new Intent().putExtra(TITLE, "Big Game").putExtra(BODY, "Tune in at 7")
                .putExtra("com.drarivio.private.intent.EXTRA_MESSAGE_ID", 77L));
        assertDialog("Big Game", "Tune in at 7");
        // The message id extra makes the activity report that message as OPENED to the server.
        assertEquals("OPENED", PlatformServer.get().messageStatuses().get(77L));

        // With only a title, the dialog has an empty title and uses the title text as its message.
        open(new Intent().putExtra(TITLE, "Big Game"));
        assertDialog("", "Big Game");
    }

    @Test
    public void linkBodiesOpenTheirPageOrAction() {
        // A body that is a web URL opens WebViewActivity on that URL.
        open(new Intent().putExtra(TITLE, "News").putExtra(BODY, "http://www.whb.example/news"));
        Intent web = nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.whb.example/news", web.getDataString());

        open(new Intent().putExtra(BODY, "drarivio://openaction?serviceName=getAbout"));
        assertEquals(AboutFragment.class.getName(), nextStarted().getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aDealACheckinAndAKioskActionOpenOnceAndNotAgainAfterARestore() {
        var controller = open(new Intent().putExtra(TITLE, "Big Game")
                .putExtra("com.drarivio.intent.EXTRA_NOTIFICATION_DEAL_ID", 101L)
                .putExtra(LocationDetails.EXTRA_LOCATION, station()).putExtra(IS_CHECKIN, true)
                .putExtra("EXTRA_KIOSK_ACTION", new OpenAction("About", "{\"serviceName\":\"getAbout\"}")));
        // Activities start in this order: deal details for id 101, then About, then location
        // details with the check-in flag kept.
        assertEquals(101L, ((Deal) nextStarted().getParcelableExtra(DealDetails.class.getName() + ".EXTRA_DEAL")).getId());
        assertEquals(AboutFragment.class.getName(), nextStarted().getStringExtra("EXTRA_FRAGMENT_CLASS_NAME"));
        Intent details = nextStarted();
        assertEquals(LocationDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(STATION, ((Location) details.getParcelableExtra(LocationDetails.EXTRA_LOCATION)).getId());
        assertTrue(details.getBooleanExtra(IS_CHECKIN, false));
        // The kiosk action extra is removed from the activity's intent once it has been handled.
        assertFalse(controller.get().getIntent().hasExtra("EXTRA_KIOSK_ACTION"));

        // Clears the dialog record so that only dialogs from the recreated activity count.
        ShadowAlertDialog.reset();
        // Recreating delivers the same intent again; none of the deal, check-in, action or dialog
        // may repeat.
        controller.recreate();
        idle();
        assertNull(nextStarted());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aDealTappedWhileTheAppRunsOpensItsDetails() {
        // newIntent reaches the running activity as onNewIntent would, and the deal still opens
        // its details.
        open(new Intent()).newIntent(new Intent().putExtra("com.drarivio.intent.EXTRA_NOTIFICATION_DEAL_ID", 103L));
        idle();
        assertEquals(103L, ((Deal) nextStarted().getParcelableExtra(DealDetails.class.getName() + ".EXTRA_DEAL")).getId());
    }
}
