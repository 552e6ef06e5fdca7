package com.drarivio.android.ui.activities;

import android.content.Intent;
import android.net.Uri;

/**
 * Scans a code at once and opens EXTRA_URL followed by the code in WebViewActivity, under this
 * screen's title. A cancelled scan closes the screen.
 */
public class ScanToUrlActivity extends QrUrlScanActivity {
    public static final String EXTRA_URL = "EXTRA_URL";

    @Override
    protected void onScanned(String code) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.setData(Uri.parse(getIntent().getStringExtra(EXTRA_URL) + code));
        intent.putExtra(EXTRA_ACTIVITY_TITLE, getIntent().getStringExtra(EXTRA_ACTIVITY_TITLE));
        startActivity(intent);
        finish();
    }
}
