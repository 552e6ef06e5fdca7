package com.drarivio.android.ui.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.drarivio.android.ui.R;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanHelperTest {
    private static IntentResult scan(String contents, String format) {
        Intent data = new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format);
        return IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, data);
    }

    private static Context withTrimFlag(final boolean trim) {
        final Resources base = RuntimeEnvironment.getApplication().getResources();
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == R.bool.drarivio_barcode_scan_trim_checksum_digit ? trim : base.getBoolean(id);
            }
        };
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void upcADropsItsCheckDigitOnlyWhenTheFlagIsOn() {
        assertEquals("01234567890", BarcodeScanHelper.getResult(scan("012345678905", "UPC_A"), withTrimFlag(true)));
        assertEquals("012345678905", BarcodeScanHelper.getResult(scan("012345678905", "UPC_A"), withTrimFlag(false)));
        assertEquals("4006381333931", BarcodeScanHelper.getResult(scan("4006381333931", "EAN_13"), withTrimFlag(true)));
        assertEquals("http://x.example/?qrid=1", BarcodeScanHelper.getResult(scan("http://x.example/?qrid=1", "QR_CODE"), withTrimFlag(true)));
    }
}
