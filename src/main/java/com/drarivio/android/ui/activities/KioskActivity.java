package com.drarivio.android.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.views.KioskGrid;

/**
 * A grid of the kiosk tiles under EXTRA_MEDIA_ID (the top level when it is missing).
 */
public class KioskActivity extends DrarivioBaseActivity {
    public static final String EXTRA_MEDIA_ID = "com.drarivio.android.ui.activities.KioskActivity.EXTRA_MEDIA_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiosk);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((KioskGrid) findViewById(R.id.kiosk_grid)).setParentId(getIntent().getLongExtra(EXTRA_MEDIA_ID, 0));
    }
}
