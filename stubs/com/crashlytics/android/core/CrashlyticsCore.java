// Plain stand-in for Crashlytics and Fabric, which are not served here: it reports nothing. See README, "stubs/".
package com.crashlytics.android.core;

public class CrashlyticsCore {
    public static class Builder {
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
