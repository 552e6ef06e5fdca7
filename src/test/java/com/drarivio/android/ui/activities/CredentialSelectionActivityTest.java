package com.drarivio.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.Drarivio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CredentialSelectionActivityTest {
    @Test
    public void pickingAnAccountReloadsItsSettingsAndOpensSignInForIt() {
        PlatformServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = new Intent(app, CredentialSelectionActivity.class).putExtra("EXTRA_FROM", "splash");
        CredentialSelectionActivity picker = Robolectric.buildActivity(CredentialSelectionActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = picker.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        assertEquals("WHB Radio", ((TextView) list.getChildAt(0)).getText().toString());
        TextView sports = (TextView) list.getChildAt(1);
        assertEquals("Sports 96.5", sports.getText().toString());
        sports.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("sports", Drarivio.getClientCode());
        assertEquals("8165550965", Drarivio.getSettings().getString("callinNumber", null));
        Intent login = shadowOf(picker).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("sports", login.getStringExtra(LoginActivity.EXTRA_KEYWORD));
        assertEquals("splash", login.getStringExtra("EXTRA_FROM"));
    }
}
