/*
 * Tests the splash screen as the launcher activity. On a first launch it signs in an anonymous
 * user once settings load, sends a start metric, starts the location services and opens the main
 * screen with the launch extras. When a later settings load fails, the splash shows the error as
 * an alert, and its OK button ends the screen. A successful reload lets the splash continue again.
 */
package com.drarivio.android.ui.activities;

import static com.drarivio.android.ui.CoreTestSetup.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.location.*;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    /**
     * MainActivity is compared by class name.
     */
    private static final String MAIN = "com.drarivio.whb.activities.MainActivity";
    private final DrarivioApplication app = (DrarivioApplication) RuntimeEnvironment.getApplication();

    @Test
    public void launcherSignsInAnAnonymousUserOnceSettingsLoadAndOpensTheMainScreen() {
        PlatformServer.reset();
        String title = "com.drarivio.intent.EXTRA_NOTIFICATION_TITLE";
        // An extra put on the launcher intent must be copied to the intent that opens the main
        // screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra(title, "Game tonight");
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        idle();

        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MAIN, main.getComponent().getClassName());
        assertEquals("Game tonight", main.getStringExtra(title));
        assertTrue(splash.isFinishing());
        String anonymous = Drarivio.getUsername();
        assertTrue(UsersService.isUserAnonymous(app));
        assertTrue(PlatformServer.get().sentMetrics().contains("APPLICATION_START:null"));
        // Exactly two services are started, GeoFence and then LocationMonitor.
        assertEquals(List.of(GeoFence.class.getName(), LocationMonitor.class.getName()),
                shadowOf(app).getAllStartedServices().stream().map(service -> service.getComponent().getClassName()).toList());

        // A second launch goes straight to the main screen, without idling, and keeps the same
        // anonymous user.
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertEquals(MAIN, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(anonymous, Drarivio.getUsername());
    }

    @Test
    public void aLaterFailedLoadShowsAtOnceAnAlertWhoseOkEndsTheScreenAndANewLoadClearsIt() {
        PlatformServer.reset();
        // The first load succeeds; with an unknown client code the second load fails, and a splash
        // opened afterwards shows that error immediately.
        app.loadSettings();
        Drarivio.setClientCode("closed-account");
        app.loadSettings();
        idle();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("Unknown client code: closed-account"));
        // Pressing OK finishes the splash without opening anything.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Clearing the client code and reloading succeeds, so a new splash proceeds to the main
        // screen.
        Drarivio.setClientCode(null);
        app.loadSettings();
        Robolectric.buildActivity(SplashScreen.class).setup();
        idle();
        assertEquals(MAIN, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
