package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drarivio.sdk.entities.Location;

import java.util.List;

public class LocationsAdapter extends DrarivioArrayAdapter<Location> {
    public LocationsAdapter(Context context, int resource, List<Location> locations) {
        super(context, resource, locations);
    }

    @Override
    protected void decorateView(View view, Location item) {
        ((TextView) view.findViewById(android.R.id.title)).setText(item.getName());
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getDescription());
    }
}
