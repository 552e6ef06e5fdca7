package com.drarivio.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.location.GeoFence;
import com.drarivio.android.ui.location.LocationMonitor;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.AuthenticationService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PlatformServer.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensStationMainScreenWithAnonymousUserOnceSettingsLoad() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        launch.putExtra("com.drarivio.intent.EXTRA_NOTIFICATION_TITLE", "Game tonight");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        idle();

        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.drarivio.whb.activities.MainActivity", main.getComponent().getClassName());
        assertEquals("Game tonight", main.getStringExtra("com.drarivio.intent.EXTRA_NOTIFICATION_TITLE"));
        assertTrue(splash.isFinishing());
        assertTrue(Drarivio.getUsername().startsWith("anonymous-"));
        assertTrue(UsersService.isUserAnonymous(app));
        assertTrue(PlatformServer.get().sentMetrics().contains("APPLICATION_START:null"));
        List<String> services = new ArrayList<>();
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(s.getComponent().getClassName());
        }
        assertEquals(Arrays.asList(GeoFence.class.getName(), LocationMonitor.class.getName()), services);
    }

    @Test
    public void signedInUserGoesStraightToMainScreen() {
        AuthenticationService.login("fan@whb.example", "secret2", null);
        idle();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.drarivio.whb.activities.MainActivity", main.getComponent().getClassName());
        assertEquals("fan@whb.example", Drarivio.getUsername());
    }

    @Test
    public void failedSettingsLoadShowsAlertWhoseOkEndsTheScreen() {
        idle();
        Drarivio.setClientCode("closed-account");
        ((DrarivioApplication) app).loadSettings();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("Unknown client code: closed-account"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNull(Drarivio.getUsername());
    }
}
