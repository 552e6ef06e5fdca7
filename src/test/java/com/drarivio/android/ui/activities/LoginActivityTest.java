/*
 * Follows a sign-in started by a kiosk action that requires login. An anonymous user exists first,
 * and the action handler sends the user to LoginActivity. A wrong password changes nothing. The
 * right password replaces the anonymous account and opens MainActivity with the pending action.
 */
package com.drarivio.android.ui.activities;

import static com.drarivio.android.ui.CoreTestSetup.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.*;
import com.drarivio.whb.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void wrongPasswordIsToldThenSignInDropsTheAnonymousUserAndHandsTheKioskActionToMain() {
        PlatformServer.reset();
        UsersService.createAnonymousUser(null);
        idle();
        String anonymous = Drarivio.getUsername();
        DrarivioApplication app = (DrarivioApplication) RuntimeEnvironment.getApplication();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // Because login_required=true, the handler starts LoginActivity instead of running the
        // action; the login screen is built from that intent so that it carries the action.
        app.getKioskActionHandler().parseAction(OpenAction.fromUrl(
                Uri.parse("drarivio://openaction?serviceName=getAbout&name=About&login_required=true")), null, home);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        signIn(login, "wrong");
        // A failed sign-in shows the login_failed text, keeps the anonymous user and the screen
        // open, and starts nothing.
        assertEquals(app.getString(R.string.login_failed) + "\n", text(login.findViewById(R.id.error)));
        assertEquals(anonymous, Drarivio.getUsername());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        signIn(login, "secret2");
        assertEquals("fan@whb.example", Drarivio.getUsername());
        // Once the real user signs in, the anonymous account no longer exists on the server.
        assertFalse(PlatformServer.get().userExists(anonymous));
        assertTrue(login.isFinishing());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The pending kiosk action reaches MainActivity as a parcelable extra, and no title extra
        // is added.
        assertEquals("About", ((OpenAction) main.getParcelableExtra("EXTRA_KIOSK_ACTION")).getName());
        assertFalse(main.hasExtra("EXTRA_ACTIVITY_TITLE"));
    }

    /**
     * Types the fixed username and the given password, submits, then idles so the asynchronous
     * sign-in completes.
     */
    private static void signIn(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.username)).setText("fan@whb.example");
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
        idle();
    }
}
