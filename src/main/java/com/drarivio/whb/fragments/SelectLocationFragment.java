/*
 * Swaps the parent fragment's list adapter for one that uses a checkbox row layout. It fills each
 * row with a location's name and description and, when the location has one, a banner image loaded
 * from a URL through the image loader.
 */
package com.drarivio.whb.fragments;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivio.android.ui.adapters.LocationsAdapter;
import com.drarivio.android.ui.fragments.LocationsFragment;
import com.drarivio.sdk.entities.Location;
import com.drarivio.whb.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SelectLocationFragment extends LocationsFragment {
    @Override
    protected LocationsAdapter getAdapter(Context context, final List<Location> locations) {
        return new CheckboxLocationsAdapter(context, locations);
    }




    private static class CheckboxLocationsAdapter extends LocationsAdapter {
        public CheckboxLocationsAdapter(Context context, List<Location> locations) {
            // The row layout must contain views with the android ids title, text1 and icon,
            // because decorateView looks them up by those ids.
            super(context, R.layout.adapter_location_checkbox, locations);
        }

        @Override
        protected void decorateView(View v, Location item) {
            ((TextView)v.findViewById(android.R.id.title)).setText(item.getName());
            ((TextView)v.findViewById(android.R.id.text1)).setText(item.getDescription());

            ImageView banner = (ImageView)v.findViewById(android.R.id.icon);
            if(item.hasAttribute("BANNER")){
                // The BANNER value is split on ';' and only its second part is used as the URL.
                // With fewer than two parts, or with no BANNER attribute, the icon view is not
                // touched.
                final String[] split = item.getAttribute("BANNER").split(";");
                if(split.length>=2){
                    final String url = split[1];
                    ImageLoader.getInstance().displayImage(url, banner);
                }
            }
        }
    }
}
