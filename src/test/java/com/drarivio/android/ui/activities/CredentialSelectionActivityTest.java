/*
 * Checks that picking an account in the credential picker reloads settings for that account and
 * opens LoginActivity with its keyword and with the EXTRA_FROM value the picker was started with.
 */
package com.drarivio.android.ui.activities;

import static com.drarivio.android.ui.CoreTestSetup.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.*;

import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.Drarivio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class CredentialSelectionActivityTest {
    @Test
    public void pickingAnAccountReloadsItsSettingsAndOpensSignInForIt() {
        PlatformServer.reset();
        CredentialSelectionActivity picker = Robolectric.buildActivity(CredentialSelectionActivity.class,
                new Intent().putExtra("EXTRA_FROM", "splash")).setup().get();
        idle();

        ListView list = picker.findViewById(android.R.id.list);
        // populateItems makes the shadow ListView build its child views from the adapter, so
        // getChildAt can reach the second entry.
        shadowOf(list).populateItems();
        TextView sports = (TextView) list.getChildAt(1);
        assertEquals("Sports 96.5", sports.getText().toString());
        sports.performClick();
        idle();

        // The call-in number shows that the settings now belong to the chosen account.
        assertEquals("8165550965", Drarivio.getSettings().getString("callinNumber", null));
        Intent login = shadowOf(picker).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("sports", login.getStringExtra(LoginActivity.EXTRA_KEYWORD));
        // EXTRA_FROM is passed on unchanged from the picker's own intent.
        assertEquals("splash", login.getStringExtra("EXTRA_FROM"));
    }
}
