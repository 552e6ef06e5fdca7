package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivio.sdk.entities.Event;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.util.List;

public class EventsAdapter extends DrarivioArrayAdapter<Event> {
    public EventsAdapter(Context context, int resource, List<Event> events) {
        super(context, resource, events);
    }

    @Override
    protected void decorateView(View view, Event item) {
        ((TextView) view.findViewById(android.R.id.title)).setText(item.getName());
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getStartDate() == null ? null
                : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(item.getStartDate()));
        ImageView image = (ImageView) view.findViewById(android.R.id.icon);
        image.setImageDrawable(null);
        if (item.getImage() != null) {
            ImageLoader.getInstance().displayImage(item.getImage().getUrl(), image);
        }
    }
}
