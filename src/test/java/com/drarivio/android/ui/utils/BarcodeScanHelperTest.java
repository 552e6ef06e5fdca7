/*
 * Checks how BarcodeScanHelper.getResult turns a ZXing scan into the string the app uses,
 * including a boolean resource flag that controls trimming of UPC-A codes. result puts contents
 * and format in the extras that IntentIntegrator.parseActivityResult reads, so the helper sees an
 * ordinary successful scan.
 */
package com.drarivio.android.ui.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanHelperTest {
    private static String result(String contents, String format, Context context) {
        return BarcodeScanHelper.getResult(IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format)), context);
    }

    @Test
    public void upcADropsItsCheckDigitOnlyWhenTheFlagIsOn() {
        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        // This Resources subclass answers false for every boolean resource, which turns the flag
        // off without touching the app's real configuration.
        Context trimOff = new ContextWrapper(app) {
            public Resources getResources() {
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    public boolean getBoolean(int id) {
                        return false;
                    }
                };
            }
        };
        // With the app's own resources, the 12-digit UPC-A 012345678905 loses its last digit and
        // becomes 01234567890, while the EAN-13 code is kept whole.
        assertEquals("01234567890", result("012345678905", "UPC_A", app));
        assertEquals("4006381333931", result("4006381333931", "EAN_13", app));
        assertEquals("012345678905", result("012345678905", "UPC_A", trimOff));
    }
}
