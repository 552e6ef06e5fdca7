/*
 * Tests the UserProfileField checkers, each of which returns 0 for accepted input or the id of an
 * error string. Some checkers read other fields' current values from the views map. show() fills
 * that map by inflating a field's view and typing into its edit box.
 */
package com.drarivio.android.ui.entities;

import static com.drarivio.android.ui.R.string.*;
import static com.drarivio.android.ui.entities.UserProfileField.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserProfileFieldTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Keyed by field, so showing the same field again replaces its view, as the second phone value
     * does.
     */
    private final Map<UserProfileField, View> views = new LinkedHashMap<>();

    private void show(UserProfileField field, String value) {
        View view = field.inflateView(LayoutInflater.from(context));
        ((EditText) view.findViewById(android.R.id.edit)).setText(value);
        views.put(field, view);
    }

    private int check(CustomFieldChecker checker, String content) {
        return checker.checkField(content, views, context);
    }

    @Test
    public void passwordMatchAndOptinsLookAtTheShownFields() {
        // With no fields shown, the password match and the email opt-in accept any value.
        assertEquals(0, check(matchesPasswordChecker, "anything"));
        assertEquals(0, check(optinEmailChecker, "true"));
        show(password, " pw1 ");
        // The shown password " pw1 " matches "pw1", so surrounding spaces in the field are
        // ignored.
        assertEquals(0, check(matchesPasswordChecker, "pw1"));
        show(email, "ann@");
        show(phone, "555-1234");
        // An opt-in of "false" needs no valid email; "TRUE" does, so the opt-in value is matched
        // without regard to case, and "ann@" is not a valid email.
        assertEquals(0, check(optinEmailChecker, "false"));
        assertEquals(user_profile_optin_email_need_valid_email, check(optinEmailChecker, "TRUE"));
        assertEquals(user_profile_optin_phone_need_valid_phone_number, check(optinPhoneChecker, "true"));
        show(phone, "(816) 555-0111");
        assertEquals(0, check(optinPhoneChecker, "true"));
    }

    @Test
    public void emailPostalCodeAndPhoneNumberRules() {
        assertEquals(user_profile_need_value, check(emailChecker, " "));
        // A blank value counts as missing, while a leading space makes an email invalid.
        assertEquals(user_profile_need_valid_email, check(emailChecker, " ann@example.com"));
        assertEquals(0, check(optionalEmailChecker, ""));
        assertEquals(user_profile_need_valid_email, check(optionalEmailChecker, "ann"));
        // Postal codes are accepted as five digits plus a four-digit suffix; a leading space or a
        // shortened suffix fails.
        assertEquals(0, check(postalCodeChecker, "64105-1234"));
        assertEquals(user_profile_need_valid_postal_code, check(postalCodeChecker, " 64105"));
        assertEquals(user_profile_need_valid_postal_code, check(postalCodeChecker, "64105-12"));
        assertEquals(user_profile_need_value, check(phoneNumberChecker, " "));
        // Ten digits separated by spaces pass; seven digits, or nine digits plus a letter, fail.
        assertEquals(0, check(phoneNumberChecker, "816 555 0111"));
        assertEquals(user_profile_need_valid_phone_number, check(phoneNumberChecker, "555-1234"));
        assertEquals(user_profile_need_valid_phone_number, check(phoneNumberChecker, "816555011x"));
    }
}
