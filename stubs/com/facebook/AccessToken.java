// Plain stand-in for the Facebook SDK, which is not served here: nobody is signed in to Facebook. See README, "stubs/".
package com.facebook;

public class AccessToken {
    private final String token;
    private final String userId;

    AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    /** Nobody is signed in to Facebook here. */
    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
