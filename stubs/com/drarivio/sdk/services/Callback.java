// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

/** The answer to a platform call, delivered on the main thread after the call returns. */
public interface Callback<T> {
    void onSuccess(T result);

    void onFailure(Throwable t);
}
