package com.drarivio.android.ui.entities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.entities.UserProfileField.CustomFieldChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserProfileFieldTest {
    private final Context context = RuntimeEnvironment.getApplication();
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
    public void confirmedPasswordMustMatch() {
        assertEquals(0, check(UserProfileField.matchesPasswordChecker, "anything"));
        show(UserProfileField.password, " pw1 ");
        assertEquals(0, check(UserProfileField.matchesPasswordChecker, "pw1"));
        assertEquals(R.string.user_profile_password_mismatch, check(UserProfileField.matchesPasswordChecker, "pw2"));
    }

    @Test
    public void emailRules() {
        assertEquals(R.string.user_profile_need_value, check(UserProfileField.emailChecker, " "));
        assertEquals(R.string.user_profile_need_valid_email, check(UserProfileField.emailChecker, "ann@example"));
        assertEquals(R.string.user_profile_need_valid_email, check(UserProfileField.emailChecker, " ann@example.com"));
        assertEquals(0, check(UserProfileField.emailChecker, "ann@example.com"));
        assertEquals(0, check(UserProfileField.optionalEmailChecker, ""));
        assertEquals(R.string.user_profile_need_valid_email, check(UserProfileField.optionalEmailChecker, "ann"));
    }

    @Test
    public void optinsNeedAValidAddressOnlyWhenChecked() {
        assertEquals(0, check(UserProfileField.optinEmailChecker, "true"));
        show(UserProfileField.email, "ann@");
        show(UserProfileField.phone, "555-1234");
        assertEquals(0, check(UserProfileField.optinEmailChecker, "false"));
        assertEquals(0, check(UserProfileField.optinPhoneChecker, "false"));
        assertEquals(R.string.user_profile_optin_email_need_valid_email, check(UserProfileField.optinEmailChecker, "TRUE"));
        assertEquals(R.string.user_profile_optin_phone_need_valid_phone_number, check(UserProfileField.optinPhoneChecker, "true"));
        show(UserProfileField.email, "ann@example.com");
        show(UserProfileField.phone, "(816) 555-0111");
        assertEquals(0, check(UserProfileField.optinEmailChecker, "true"));
        assertEquals(0, check(UserProfileField.optinPhoneChecker, "true"));
    }

    @Test
    public void postalCodeAndPhoneNumberRules() {
        for (String good : new String[] {"", "64105", "64105-1234"}) {
            assertEquals(good, 0, check(UserProfileField.postalCodeChecker, good));
        }
        for (String bad : new String[] {"6410", " 64105", "64105-12", "6410a"}) {
            assertEquals(bad, R.string.user_profile_need_valid_postal_code, check(UserProfileField.postalCodeChecker, bad));
        }
        assertEquals(R.string.user_profile_need_value, check(UserProfileField.phoneNumberChecker, " "));
        assertEquals(0, check(UserProfileField.phoneNumberChecker, "816 555 0111"));
        assertEquals(R.string.user_profile_need_valid_phone_number, check(UserProfileField.phoneNumberChecker, "555-1234"));
        assertEquals(R.string.user_profile_need_valid_phone_number, check(UserProfileField.phoneNumberChecker, "816555011x"));
    }
}
