package com.drarivio.android.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Event;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.util.Date;

/** Shows the Event of EXTRA_EVENT. Without the extra the screen closes. */
public class EventDetails extends DrarivioBaseActivity {
    public static final String EXTRA_EVENT = "com.drarivio.android.ui.activities.EventDetails.EXTRA_EVENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Event event = getIntent().getParcelableExtra(EXTRA_EVENT);
        if (event == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_event_details);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.name)).setText(event.getName());
        String dates = format(event.getStartDate());
        if (event.getEndDate() != null) {
            dates += " - " + format(event.getEndDate());
        }
        ((TextView) findViewById(R.id.dates)).setText(dates);
        ((TextView) findViewById(R.id.description)).setText(event.getDescription());
        if (event.getImage() != null) {
            ImageLoader.getInstance().displayImage(event.getImage().getUrl(), (ImageView) findViewById(R.id.image));
        }
    }

    private static String format(Date date) {
        return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }
}
