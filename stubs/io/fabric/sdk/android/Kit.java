// Plain stand-in for Crashlytics and Fabric, which are not served here: it reports nothing. See README, "stubs/".
package io.fabric.sdk.android;

public class Kit {
}
