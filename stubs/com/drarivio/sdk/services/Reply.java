// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

import android.os.Handler;
import android.os.Looper;

import com.drarivio.sdk.server.PlatformServer;

/** A call to the server, answered on the main thread after the call returns. */
final class Reply {
    interface Call<T> {
        T run() throws Exception;
    }

    interface Action {
        void run() throws Exception;
    }

    private Reply() { }

    static PlatformServer server() { return PlatformServer.get(); }

    static <T> void later(Callback<T> callback, Call<T> call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            T result;
            try {
                result = call.run();
            } catch (Exception e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
                return;
            }
            if (callback != null) {
                callback.onSuccess(result);
            }
        });
    }

    static void done(Callback<Void> callback, Action action) {
        later(callback, () -> {
            action.run();
            return null;
        });
    }
}
