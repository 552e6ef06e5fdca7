package com.drarivio.android.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.drarivio.android.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

@RunWith(RobolectricTestRunner.class)
public class CallbackFailureCheckerTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void connectionFailuresGetTheNoInternetAlert() {
        for (Exception e : new Exception[] {new UnknownHostException(), new ConnectException(), new SocketTimeoutException()}) {
            ShadowAlertDialog.reset();
            assertTrue(CallbackFailureChecker.checkCommonFailures(activity, e));
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.error_no_internet_title), shadowOf(alert).getTitle().toString());
        }
    }

    @Test
    public void anyFailureWithoutANetworkIsHandled() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Exception serverError = new Exception("Server error");
        assertFalse(CallbackFailureChecker.checkCommonFailures(activity, serverError));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(CallbackFailureChecker.checkCommonFailures(activity, serverError));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void onlyARunningActivityGetsTheAlert() {
        assertTrue(CallbackFailureChecker.checkCommonFailures(RuntimeEnvironment.getApplication(), new UnknownHostException()));
        activity.finish();
        assertTrue(CallbackFailureChecker.checkCommonFailures(activity, new UnknownHostException()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
