/*
 * Shows the application label in the about layout's title and the version name, formatted through
 * about_version, in its text1.
 */
package com.drarivio.android.ui.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivio.android.ui.R;

/** The application's name and version. */
public class AboutFragment extends DrarivioBaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        PackageManager pm = getActivity().getPackageManager();
        ((TextView) view.findViewById(android.R.id.title)).setText(getActivity().getApplicationInfo().loadLabel(pm));
        // If the package lookup throws NameNotFoundException, text1 keeps whatever the layout
        // defines, and the title is still set.
        try {
            String version = pm.getPackageInfo(getActivity().getPackageName(), 0).versionName;
            ((TextView) view.findViewById(android.R.id.text1)).setText(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
        }
        return view;
    }
}
