// Plain stand-in for Google AdMob, which is not served here: the banner loads nothing. See README, "stubs/".
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
