// Plain stand-in for Crashlytics and Fabric, which are not served here: it reports nothing. See README, "stubs/".
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
