// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

import static com.drarivio.sdk.services.Reply.server;

import com.drarivio.sdk.entities.Ad;

public class AdsService {
    public enum Type { AD_BANNER }

    /** An ad for the context (null when it has none). */
    public static void getAd(String adContext, Type type, Callback<Ad> callback) {
        Reply.later(callback, () -> server().nextAd(adContext, type.name()));
    }
}
