/*
 * Records an ad-click metric, then acts on the ad's target. A phone number takes precedence over a
 * URL. A URL that maps to an `OpenAction` goes to the application's kiosk action handler; any
 * other URL opens in `WebViewActivity` with ads hidden.
 */
package com.drarivio.android.ui.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.activities.WebViewActivity;
import com.drarivio.android.ui.entities.OpenAction;
import com.drarivio.sdk.services.MetricsService;

public class AdClickHandler {

    static void handleClick(long adId, String clickToUrl, String clickToCall, Context context) {
        // The metric is sent before the targets are checked, so a click on an ad with neither
        // target is still counted.
        MetricsService.send(MetricsService.Type.AD_CLICK, Long.toString(adId), context, null);
        Uri uri;
        if (clickToCall != null && !clickToCall.trim().isEmpty()) {
            uri = Uri.parse("tel:" + clickToCall);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            // The dialer is started only if some activity can handle it. This avoids a failed
            // `startActivity` on devices without one.
            if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                context.startActivity(intent);
            }
        } else if (clickToUrl != null && !clickToUrl.trim().isEmpty()) {
            uri = Uri.parse(clickToUrl);
            OpenAction openAction = OpenAction.fromUrl(uri);
            // This cast requires the application object to be a `DrarivioApplication`.
            if (openAction != null) {
                ((DrarivioApplication) context.getApplicationContext()).getKioskActionHandler()
                        .parseAction(openAction, null, context);
            } else {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.setData(uri);
                // Hides ads inside the opened page, so an ad click does not lead to more ads.
                intent.putExtra("EXTRA_HIDE_ADS", true);
                context.startActivity(intent);
            }
        }
    }
}
