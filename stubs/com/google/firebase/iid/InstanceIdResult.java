// Plain stand-in for Firebase Cloud Messaging, which is not served here. See README, "stubs/".
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
