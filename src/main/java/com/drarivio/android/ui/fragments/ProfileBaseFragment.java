/*
 * Gives profile screens two steps that must run in order. addCustomEntries inflates each
 * application-supplied entry and remembers its view. saveUser later lets each remembered entry
 * write into the user before sending it. The entry-to-view map is the state shared by the two
 * steps, so calling saveUser without addCustomEntries saves no custom values.
 */
package com.drarivio.android.ui.fragments;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the application's custom profile entries below a profile form and saves a user through
 * UsersService, telling the user how the save went.
 */
public class ProfileBaseFragment extends DrarivioBaseFragment {
    public interface CustomProfileEntry {
        /** The entry's row for this user, or null when it has nothing to show. */
        View inflateView(LayoutInflater inflater, User user);

        /**
         * Receives the view that the same entry's inflateView returned and copies the edited value
         * into the user.
         */
        void saveValue(View view, User user);
    }

    /**
     * Insertion-ordered, so entries save in the order they were shown.
     */
    private final Map<CustomProfileEntry, View> mCustomViews = new LinkedHashMap<>();

    protected void addCustomEntries(LayoutInflater inflater, ViewGroup container, User user) {
        // Cleared so that a recreated view does not keep entries pointing at the previous view.
        mCustomViews.clear();
        for (CustomProfileEntry entry : ((DrarivioApplication) getActivity().getApplication()).getCustomProfileFields()) {
            View view = entry.inflateView(inflater, user);
            // A null row is neither shown nor saved later.
            if (view != null) {
                container.addView(view);
                mCustomViews.put(entry, view);
            }
        }
    }

    protected void saveUser(User user) {
        for (Map.Entry<CustomProfileEntry, View> entry : mCustomViews.entrySet()) {
            entry.getKey().saveValue(entry.getValue(), user);
        }
        UsersService.updateUser(Drarivio.getUsername(), user, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The fragment may have been detached by the time the answer arrives; in that case
                // no toast is shown.
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), R.string.profile_saved, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Throwable t) {
                // A connection failure gets the checker's own alert and stops here. Any other
                // failure shows the exception's message.
                if (getActivity() == null || CallbackFailureChecker.checkCommonFailures(getActivity(), t)) return;
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.profile_save_failed)
                        .setMessage(t.getMessage())
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
