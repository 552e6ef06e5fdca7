/*
 * Robolectric tests that build the profile form in DrarivioFragmentActivity and drive it through
 * the rows of R.id.profile_fields. setUp starts the app, sets the userGroups setting to
 * News,Sports and opens the form; open is called again after a login or a settings change so the
 * form is rebuilt from the new state. row finds a field by its title being the first line of its
 * text, edit returns that row's EditText, and save clicks the save button and idles. The tests
 * check the form's layout, password validation, what a good save stores on Drarivio's user,
 * refusals, and when fields are disabled.
 */
package com.drarivio.android.ui.fragments;

import static com.drarivio.android.ui.CoreTestSetup.idle;
import static com.drarivio.android.ui.CoreTestSetup.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.drarivio.android.ui.CoreTestSetup;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.messaging.DrarivioMessagingService;
import com.drarivio.sdk.services.AuthenticationService;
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

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Container of the form's rows; it is replaced each time open builds a new activity, and every
     * helper searches the current one.
     */
    private ViewGroup rows;

    @Before
    public void setUp() {
        CoreTestSetup.startApp();
        // The groups setting becomes the Groups row, with a checkbox for News and then Sports, as
        // the form text shows.
        Drarivio.getSettings().setOverrides(Map.of("userGroups", "News,Sports"));
        open();
    }

    private void open() {
        rows = Robolectric.buildActivity(DrarivioFragmentActivity.class, new Intent(app, DrarivioFragmentActivity.class)
                .putExtra("EXTRA_FRAGMENT_CLASS_NAME", ProfileFragment.class.getName())).setup().get()
                .findViewById(R.id.profile_fields);
    }

    /**
     * Matching the title plus a newline compares the whole first line, not just its start; an
     * unknown title throws an AssertionError naming it.
     */
    private View row(String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i)).startsWith(title + "\n")) return rows.getChildAt(i);
        }
        throw new AssertionError(title);
    }

    private EditText edit(String title) {
        return (EditText) row(title).findViewById(android.R.id.edit);
    }

    /**
     * The save button is looked up from the root view, not from rows, then the looper is idled so
     * the save's result is visible.
     */
    private void save() {
        rows.getRootView().findViewById(R.id.profile_save).performClick();
        idle();
    }

    @Test
    public void buildsTheFormSavesOnlyAGoodOneAndAlertsARefusal() {
        assertEquals("Username\n" + Drarivio.getUsername() + "\nPassword\nConfirm Password\nFirst Name\nLast Name\nEmail\n"
                + "Phone\nPostal Code\nReceive offers by email\nReceive offers by text message\nReceive notifications\n"
                + "Groups\nNews\nSports\n", text(rows));

        edit("Password").setText("pw1");
        edit("Confirm Password").setText("pw2");
        edit("First Name").setText("Ann");
        edit("Email").setText("ann@example.com");
        ((CheckBox) row("Receive notifications").findViewById(android.R.id.checkbox)).setChecked(false);
        ((CheckBox) row("Receive offers by email").findViewById(android.R.id.checkbox)).setChecked(true);
        ((CheckBox) ((ViewGroup) rows.getChildAt(rows.getChildCount() - 1)).getChildAt(2)).setChecked(true);
        // Mismatched passwords put the error on Confirm Password and save nothing, so the user is
        // still anonymous.
        save();
        assertEquals("The passwords do not match", edit("Confirm Password").getError().toString());
        assertTrue(UsersService.isUserAnonymous(app));

        // With matching passwords the error clears, a toast confirms, and the user holds the first
        // name, the email opt-in and the checked group; unchecking notifications turns
        // DrarivioMessagingService off.
        edit("Confirm Password").setText("pw1");
        save();
        assertNull(edit("Confirm Password").getError());
        assertEquals("Profile saved", ShadowToast.getTextOfLatestToast());
        JsonObject saved = Drarivio.getGson().toJsonTree(Drarivio.getUser()).getAsJsonObject();
        assertEquals("Ann", saved.get("firstName").getAsString());
        assertTrue(saved.get("optinEmail").getAsBoolean());
        assertEquals("Sports", Drarivio.getUser().getParams().get("groups"));
        assertFalse(DrarivioMessagingService.isEnabled(app));

        // The username stays editable for an anonymous user; saving a name that is already taken
        // brings up an alert naming it.
        assertTrue(edit("Username").isEnabled());
        edit("Username").setText("fan@whb.example");
        save();
        assertTrue(text(ShadowAlertDialog.getLatestAlertDialog()).contains("The username fan@whb.example is taken"));
    }

    @Test
    public void aSignedInUserCannotEditTheUsernameNorWithEmailAsUsernameTheEmail() {
        // After login the username field is disabled while Email stays editable; with
        // useEmailAsUsername set to true the rebuilt form disables Email as well.
        AuthenticationService.login("dj@whb.example", "secret1", null);
        idle();
        open();
        assertFalse(edit("Username").isEnabled());
        assertTrue(edit("Email").isEnabled());
        Drarivio.getSettings().setOverrides(Map.of("useEmailAsUsername", "true"));
        open();
        assertFalse(edit("Email").isEnabled());
    }
}
