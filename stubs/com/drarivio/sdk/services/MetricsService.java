// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

import static com.drarivio.sdk.services.Reply.server;

import android.content.Context;

public class MetricsService {
    public enum Type {
        APPLICATION_START, VIEW_PAGE, CUSTOM, VIEW_PROMO, VIEW_LOCATION, SHARE_LOCATION, SHARE_APP, GPS_CHANGED,
        ENTER_GEO_REGION, EXIT_GEO_REGION, ENTER_BEACON_REGION, EXIT_BEACON_REGION, AD_CLICK
    }

    public static void send(Type type, String value, Context context, Callback<Void> callback) {
        Reply.done(callback, () -> server().metric(type + ":" + value));
    }
}
