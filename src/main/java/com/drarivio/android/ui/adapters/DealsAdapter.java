package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivio.sdk.entities.Deal;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DealsAdapter extends DrarivioArrayAdapter<Deal> {
    public DealsAdapter(Context context, int resource, List<Deal> deals) {
        super(context, resource, deals);
    }

    @Override
    protected void decorateView(View view, Deal item) {
        decorateDeal(view, item);
    }

    /** Fills the name, description and image of an adapter_deal row. */
    static void decorateDeal(View view, Deal item) {
        ((TextView) view.findViewById(android.R.id.title)).setText(item.getName());
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getDescription());
        ImageView image = (ImageView) view.findViewById(android.R.id.icon);
        image.setImageDrawable(null);
        if (item.getImage() != null) {
            ImageLoader.getInstance().displayImage(item.getImage().getUrl(), image);
        }
    }
}
