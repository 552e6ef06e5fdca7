// Plain stand-in for the Facebook SDK, which is not served here: nobody is signed in to Facebook. See README, "stubs/".
package com.facebook.login;

public class LoginManager {
    private static final LoginManager sInstance = new LoginManager();

    public static LoginManager getInstance() {
        return sInstance;
    }

    /** Nobody is signed in, so there is nothing to release. */
    public void logOut() {
    }
}
