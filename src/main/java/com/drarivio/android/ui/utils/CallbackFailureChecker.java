package com.drarivio.android.ui.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drarivio.android.ui.R;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Handles the failures common to every service call. Today that is a missing network connection,
 * which gets an alert on a running activity.
 */
public class CallbackFailureChecker {
    /**
     * @return true when the failure was handled here, so the caller shows nothing more.
     */
    public static boolean checkCommonFailures(Context context, Throwable t) {
        if (!isConnectionFailure(context, t)) {
            return false;
        }
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.error_no_internet_title)
                    .setMessage(R.string.error_no_internet_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        return true;
    }

    private static boolean isConnectionFailure(Context context, Throwable t) {
        if (t instanceof UnknownHostException || t instanceof ConnectException
                || t instanceof SocketTimeoutException) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }
}
