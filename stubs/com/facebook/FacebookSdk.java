// Plain stand-in for the Facebook SDK, which is not served here: nobody is signed in to Facebook. See README, "stubs/".
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static String sApplicationId;

    public static void sdkInitialize(Context context) {
    }

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static String getApplicationId() {
        return sApplicationId;
    }
}
