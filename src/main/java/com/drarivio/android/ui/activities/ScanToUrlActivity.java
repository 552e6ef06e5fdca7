package com.drarivio.android.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.BarcodeScanHelper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Scans a code at once and opens EXTRA_URL followed by the code in WebViewActivity, under this
 * screen's title. A cancelled scan closes the screen.
 */
public class ScanToUrlActivity extends DrarivioBaseActivity {
    public static final String EXTRA_URL = "EXTRA_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            new IntentIntegrator(this).initiateScan(IntentIntegrator.ALL_CODE_TYPES);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            return;
        }
        if (result.getContents() != null) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.setData(Uri.parse(getIntent().getStringExtra(EXTRA_URL) + BarcodeScanHelper.getResult(result, this)));
            intent.putExtra(EXTRA_ACTIVITY_TITLE, getIntent().getStringExtra(EXTRA_ACTIVITY_TITLE));
            startActivity(intent);
        }
        finish();
    }
}
