// Plain stand-in for the Facebook SDK, which is not served here: nobody is signed in to Facebook. See README, "stubs/".
package com.facebook;

import android.os.Bundle;

/** Only a signed-in user can make a request, and nobody is signed in here, so none is sent. */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
    }

    public void executeAsync() {
    }
}
