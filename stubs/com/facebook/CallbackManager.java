// Plain stand-in for the Facebook SDK, which is not served here: nobody is signed in to Facebook. See README, "stubs/".
package com.facebook;

public interface CallbackManager {
    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() { };
        }
    }
}
