package com.drarivio.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.fragments.AboutFragment;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;
import com.drarivio.whb.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final DrarivioApplication app = (DrarivioApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PlatformServer.reset();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(String className, String fragment) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent().getClassName().equals(className)
                    && (fragment == null || fragment.equals(intent.getStringExtra("EXTRA_FRAGMENT_CLASS_NAME")))) {
                return intent;
            }
        }
        return null;
    }

    private static void signIn(Activity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
        idle();
    }

    @Test
    public void signingInForAKioskActionRunsItOnTheMainScreen() {
        UsersService.createAnonymousUser(null);
        idle();
        String anonymous = Drarivio.getUsername();
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        OpenAction about = OpenAction.fromUrl(Uri.parse("drarivio://openaction?serviceName=getAbout&name=About&login_required=true"));
        app.getKioskActionHandler().parseAction(about, null, home);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(LoginActivity.class.getName(), null)).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.toolbar).getVisibility());
        signIn(login, "fan@whb.example", "secret2");

        assertEquals("fan@whb.example", Drarivio.getUsername());
        assertFalse(PlatformServer.get().userExists(anonymous));
        assertTrue(login.isFinishing());
        Intent main = nextStarted(MainActivity.class.getName(), null);
        assertTrue(main.hasExtra("EXTRA_KIOSK_ACTION"));
        assertFalse(main.hasExtra("EXTRA_ACTIVITY_TITLE"));
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals(DrarivioFragmentActivity.class.getName(),
                nextStarted(DrarivioFragmentActivity.class.getName(), AboutFragment.class.getName()).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsToldAndNobodySignsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, LoginActivity.buildIntent(app, "whb")).setup().get();
        signIn(login, "dj@whb.example", "wrong");

        TextView error = login.findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.login_failed), error.getText().toString());
        assertNull(Drarivio.getUsername());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
