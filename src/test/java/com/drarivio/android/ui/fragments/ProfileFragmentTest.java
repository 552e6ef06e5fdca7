package com.drarivio.android.ui.fragments;

import static com.drarivio.android.ui.CoreTestSetup.idle;
import static com.drarivio.android.ui.CoreTestSetup.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.drarivio.android.ui.CoreTestSetup;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.messaging.DrarivioMessagingService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    private ViewGroup rows;

    @Before
    public void setUp() {
        CoreTestSetup.startApp();
        Drarivio.getSettings().setOverrides(Collections.singletonMap("userGroups", "News,Sports"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarivioFragmentActivity.class)
                .putExtra("EXTRA_FRAGMENT_CLASS_NAME", ProfileFragment.class.getName());
        Activity activity = Robolectric.buildActivity(DrarivioFragmentActivity.class, intent).setup().get();
        rows = (ViewGroup) activity.findViewById(R.id.profile_fields);
    }

    private View row(String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i)).startsWith(title + "\n")) return rows.getChildAt(i);
        }
        throw new AssertionError(title);
    }

    private EditText edit(String title) {
        return (EditText) row(title).findViewById(android.R.id.edit);
    }

    private ViewGroup groups() {
        return (ViewGroup) rows.getChildAt(rows.getChildCount() - 1);
    }

    private static CheckBox box(View row) {
        return (CheckBox) row.findViewById(android.R.id.checkbox);
    }

    private static JsonObject savedUser() {
        return Drarivio.getGson().toJsonTree(Drarivio.getUser()).getAsJsonObject();
    }

    private void save() {
        ShadowToast.reset();
        rows.getRootView().findViewById(R.id.profile_save).performClick();
        idle();
    }

    @Test
    public void buildsTheFormAndSavesOnlyAGoodOne() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount() - 1; i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        assertEquals("[Username, Password, Confirm Password, First Name, Last Name, Email, Phone, Postal Code, "
                + "Receive offers by email, Receive offers by text message, Receive notifications]", titles.toString());
        String username = Drarivio.getUsername();
        assertEquals(username, edit("Username").getText().toString());
        assertEquals("Groups\nNews\nSports\n", text(groups()));

        edit("Password").setText("pw1");
        edit("Confirm Password").setText("pw2");
        edit("First Name").setText("Ann");
        edit("Email").setText("ann@example.com");
        box(row("Receive notifications")).setChecked(false);
        box(row("Receive offers by email")).setChecked(true);
        ((CheckBox) groups().getChildAt(2)).setChecked(true);
        save();
        assertEquals("The passwords do not match", edit("Confirm Password").getError().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(UsersService.isUserAnonymous(RuntimeEnvironment.getApplication()));
        assertFalse(savedUser().has("firstName"));
        assertTrue(DrarivioMessagingService.isEnabled(RuntimeEnvironment.getApplication()));

        edit("Confirm Password").setText("pw1");
        save();
        assertNull(edit("Confirm Password").getError());
        assertEquals("Profile saved", ShadowToast.getTextOfLatestToast());
        assertFalse(UsersService.isUserAnonymous(RuntimeEnvironment.getApplication()));
        assertEquals(username, Drarivio.getUsername());
        assertEquals("Ann", savedUser().get("firstName").getAsString());
        assertEquals("ann@example.com", savedUser().get("email").getAsString());
        assertTrue(savedUser().get("optinEmail").getAsBoolean());
        assertEquals("Sports", Drarivio.getUser().getParams().get("groups"));
        assertFalse(DrarivioMessagingService.isEnabled(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aRefusedSaveShowsTheServersMessage() {
        edit("Username").setText("fan@whb.example");
        edit("Password").setText("pw1");
        edit("Confirm Password").setText("pw1");
        save();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(text(ShadowAlertDialog.getLatestAlertDialog()).contains("The username fan@whb.example is taken"));
        assertTrue(UsersService.isUserAnonymous(RuntimeEnvironment.getApplication()));
    }
}
