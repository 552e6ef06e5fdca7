/*
 * Builds a location query from the fragment arguments and shows the answer through ListCallback.
 * Taps go one of two ways, depending on how the hosting activity was started. Subclasses can
 * change how rows look by overriding getAdapter, because the callback builds its adapter through
 * that method; the click listener is attached afterwards either way.
 */
package com.drarivio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.LocationDetails;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.adapters.LocationsAdapter;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.services.LocationsService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The locations, nearest first, optionally of one EXTRA_LOCATION_TYPE. A tap opens the location's
 * details, or, when the activity was started for a result, returns it as EXTRA_SELECTED_LOCATION.
 */
public class LocationsFragment extends DrarivioBaseFragment implements DrarivioArrayAdapter.AdapterClickListener<Location> {
    public static final String EXTRA_LOCATION_TYPE = "EXTRA_LOCATION_TYPE";
    public static final String EXTRA_SELECTED_LOCATION = "EXTRA_SELECTED_LOCATION";

    /**
     * Override point: the callback calls this with the answer, then sets this fragment as the
     * click listener on whatever it returns.
     */
    protected LocationsAdapter getAdapter(Context context, List<Location> locations) {
        return new LocationsAdapter(context, R.layout.adapter_location, locations);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_list, container, false);
        Map<String, String> params = new HashMap<String, String>();
        // Without arguments, or without a type among them, the params map stays empty and no
        // locationType filter is sent.
        if (getArguments() != null && getArguments().getString(EXTRA_LOCATION_TYPE) != null) {
            params.put("locationType", getArguments().getString(EXTRA_LOCATION_TYPE));
        }
        LocationsService.findLocations(getActivity(), true, params, new ListCallback<Location>(view) {
            @Override
            protected ListAdapter adapter(List<Location> result) {
                LocationsAdapter adapter = getAdapter(getActivity(), result);
                adapter.setClickListener(LocationsFragment.this);
                return adapter;
            }
        });
        return view;
    }

    @Override
    public void onItemClick(View view, Location item) {
        Activity activity = getActivity();
        // getCallingActivity is non-null only when the activity was launched with
        // startActivityForResult. In that picker case the Location is returned and the activity
        // closes instead of opening details.
        if (activity.getCallingActivity() != null) {
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_SELECTED_LOCATION, item));
            activity.finish();
        } else {
            // The details screen class comes from the application, so an app can supply its own.
            // The Location goes under LocationDetails.EXTRA_LOCATION.
            Intent intent = new Intent(activity, ((DrarivioApplication) activity.getApplication()).getLocationDetailsClass());
            intent.putExtra(LocationDetails.EXTRA_LOCATION, item);
            startActivity(intent);
        }
    }
}
