/*
 * Builds one editable row per profile field from the application and remembers each field's row,
 * then adds the custom entries into the same container. On save it validates every row and copies
 * the current user. It then writes each row's value into the copy by one of three routes and hands
 * the copy to ProfileBaseFragment.saveUser.
 */
package com.drarivio.android.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.entities.UserProfileField;
import com.drarivio.android.ui.messaging.DrarivioMessagingService;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.services.Drarivio;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The user's profile: one row per field of the application's getProfileFields(), then the custom
 * entries. Save runs every field's checker and saves only when all pass.
 */
public class ProfileFragment extends ProfileBaseFragment {
    private static final String TAG = ProfileFragment.class.getName();

    /**
     * Maps each field to its row in insertion order; validation and saving both walk it in display
     * order.
     */
    private final Map<UserProfileField, View> mFieldViews = new LinkedHashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        LinearLayout rows = (LinearLayout) v.findViewById(R.id.profile_fields);
        User user = Drarivio.getUser();

        // Cleared so that a recreated view does not validate rows from an earlier one.
        mFieldViews.clear();
        for (UserProfileField field : ((DrarivioApplication) getActivity().getApplication()).getProfileFields()) {
            View row = field.inflateView(inflater);
            ((TextView) row.findViewById(android.R.id.title)).setText(field.titleResource);
            // Disabled first: setEditable(true) leaves a signed-in user's username as it was.
            field.setEditable(false, row, getActivity());
            field.setEditable(true, row, getActivity());
            // Fills the row from the current user after the row has been made editable.
            field.loadValue(row, user);
            rows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mFieldViews.put(field, row);
        }
        addCustomEntries(inflater, rows, user);

        v.findViewById(R.id.profile_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        return v;
    }

    private void save() {
        boolean valid = true;
        for (Map.Entry<UserProfileField, View> entry : mFieldViews.entrySet()) {
            UserProfileField field = entry.getKey();
            // A field without a checker passes. Otherwise 0 means valid, and any other value is a
            // string resource shown as the error.
            int message = field.checker == null ? 0
                    : field.checker.checkField(field.getValue(entry.getValue(), ""), mFieldViews, getActivity());
            TextView widget = field.getWidgetView(entry.getValue());
            // Setting null clears any error left by an earlier save attempt.
            if (widget != null) widget.setError(message == 0 ? null : getString(message));
            // Every field is still checked after a failure, so all errors appear at once.
            valid &= message == 0;
        }
        if (!valid) return;

        // A JSON round trip gives a separate User, so the edits below do not change the object
        // that Drarivio.getUser() returns.
        User user = Drarivio.getGson().fromJson(Drarivio.getGson().toJson(Drarivio.getUser()), User.class);
        for (Map.Entry<UserProfileField, View> entry : mFieldViews.entrySet()) {
            UserProfileField field = entry.getKey();
            // A customizer replaces the normal handling and may return a different User object,
            // which is then kept.
            if (field.userCustomizer != null) {
                user = field.userCustomizer.customizeUser(user, entry.getValue());
            } else if (field.name.equals("optinPush")) {
                // The push opt-in is applied to the messaging service on the device and is never
                // written into the User.
                DrarivioMessagingService.setEnabled(getActivity(), Boolean.parseBoolean(field.getValue(entry.getValue())));
            } else {
                setUserField(user, field.name, field.getValue(entry.getValue()));
            }
        }
        saveUser(user);
    }

    /**
     * Sets a private User field by reflection, converting the text according to the field's
     * declared type.
     */
    private static void setUserField(User user, String name, String value) {
        try {
            Field field = User.class.getDeclaredField(name);
            field.setAccessible(true);
            if (field.getType() == boolean.class) {
                // Boolean.parseBoolean gives true only for "true", ignoring case; null or any
                // other text gives false.
                field.setBoolean(user, Boolean.parseBoolean(value));
            } else if (field.getType() == Integer.class) {
                // A null value clears the field; otherwise the text must be a decimal integer,
                // such as "42".
                field.set(user, value == null ? null : Integer.valueOf(value));
            } else if (field.getType() == User.GenderType.class) {
                // Locale.US keeps the uppercase conversion independent of the device language, so
                // "abc" is looked up as ABC.
                field.set(user, value == null ? null : User.GenderType.valueOf(value.toUpperCase(Locale.US)));
            } else {
                field.set(user, value);
            }
        } catch (NoSuchFieldException e) {
            // confirmPassword has no User field
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException", e);
        }
    }
}
