package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivio.sdk.entities.Media;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MediaAdapter extends DrarivioArrayAdapter<Media> {
    public MediaAdapter(Context context, int resource, List<Media> media, AdapterClickListener<Media> listener) {
        super(context, resource, media);
        setClickListener(listener);
    }

    @Override
    protected void decorateView(View view, Media item) {
        ((TextView) view.findViewById(android.R.id.title)).setText(item.getName());
        ImageView image = (ImageView) view.findViewById(android.R.id.icon);
        image.setImageDrawable(null);
        if (item.getImage() != null) {
            ImageLoader.getInstance().displayImage(item.getImage().getUrl(), image);
        }
    }
}
