package com.drarivio.android.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.android.ui.utils.BarcodeScanHelper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Scans a QR code at once and opens its URL: an action link through the application's
 * KioskActionHandler, any other URL in WebViewActivity. A cancelled scan closes the screen.
 */
public class QrUrlScanActivity extends DrarivioBaseActivity {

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
        if (result.getContents() == null) {
            finish();
        } else {
            onScanned(BarcodeScanHelper.getResult(result, this));
        }
    }

    /** Opens the scanned code as a URL; an action link goes through the KioskActionHandler. */
    protected void onScanned(String code) {
        Uri uri = Uri.parse(code);
        OpenAction openAction = OpenAction.fromUrl(uri);
        if (openAction != null) {
            // The screen stays: the handler may show its progress dialog on it.
            ((DrarivioApplication) getApplicationContext()).getKioskActionHandler().parseAction(openAction, null, this);
        } else {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.setData(uri);
            startActivity(intent);
            finish();
        }
    }
}
