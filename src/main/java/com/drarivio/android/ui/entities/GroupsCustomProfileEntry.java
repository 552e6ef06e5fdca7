/*
 * Turns a comma-separated groups setting into a titled column of checkboxes and writes the checked
 * names back into the user's params. inflateView builds the LinearLayout that saveValue later
 * reads, so saveValue expects exactly that view: it walks the children and keeps only the labels
 * of checked CheckBoxes.
 */
package com.drarivio.android.ui.entities;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.fragments.ProfileBaseFragment;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.services.Drarivio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The groups of the "userGroups" setting (comma-separated) as checkboxes; the user's groups are
 * kept comma-separated in the user's params under "groups". Without the setting nothing is shown.
 */
public class GroupsCustomProfileEntry implements ProfileBaseFragment.CustomProfileEntry {
    @Override
    public View inflateView(LayoutInflater inflater, User user) {
        String groups = Drarivio.getSettings().getString("userGroups", "");
        // Returning null tells ProfileBaseFragment.addCustomEntries to add no row, so saveValue is
        // never called for this entry.
        if (groups.isEmpty()) return null;

        String userGroups = user.getParams().get("groups");
        // Matching is on exact text: with setting "a,b,c" and stored "b", only box b starts
        // checked, while a stored " b" would match nothing.
        List<String> chosen = Arrays.asList(userGroups == null ? new String[0] : userGroups.split(","));

        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(inflater.getContext());
        title.setText(R.string.user_profile_groups);
        layout.addView(title);
        for (String group : groups.split(",")) {
            CheckBox box = new CheckBox(inflater.getContext());
            box.setText(group);
            box.setChecked(chosen.contains(group));
            layout.addView(box);
        }
        return layout;
    }

    @Override
    public void saveValue(View view, User user) {
        List<String> chosen = new ArrayList<>();
        ViewGroup layout = (ViewGroup) view;
        // The CheckBox test skips the title TextView. The saved order follows the setting's order,
        // and stored names that are missing from the setting are dropped.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof CheckBox && ((CheckBox) child).isChecked()) {
                chosen.add(((CheckBox) child).getText().toString());
            }
        }
        // Checking a and c stores "a,c"; checking nothing stores an empty string rather than
        // removing the key.
        user.getParams().put("groups", TextUtils.join(",", chosen));
    }
}
