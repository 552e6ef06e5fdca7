// Plain stand-in for Google AdMob, which is not served here: the banner loads nothing. See README, "stubs/".
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
