/*
 * Returns the text of a ZXing scan result, dropping its last character for UPC-A codes when a
 * boolean resource enables trimming.
 */
package com.drarivio.android.ui.utils;

import android.content.Context;
import android.content.res.Resources;

import com.google.zxing.integration.android.IntentResult;
import com.drarivio.android.ui.R;

public class BarcodeScanHelper {

    public static String getResult(IntentResult scanResult, Context context) {
        String scanContent;
        Resources r = context.getResources();
       if (r.getBoolean(R.bool.drarivio_barcode_scan_trim_checksum_digit) && "UPC_A".equals(scanResult.getFormatName())) {
            // Removes the final character, e.g. "123456789012" becomes "12345678901".
            scanContent = scanResult.getContents().substring(0, scanResult.getContents().length() - 1);
        } else {
            scanContent = scanResult.getContents();
        }
        return scanContent;
    }

}
