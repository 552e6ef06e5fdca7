// Plain stand-in for Google AdMob, which is not served here: the banner loads nothing. See README, "stubs/".
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
