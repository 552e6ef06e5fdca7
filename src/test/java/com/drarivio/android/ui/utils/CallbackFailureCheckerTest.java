/*
 * Verifies that checkCommonFailures reports an UnknownHostException as handled by returning true,
 * yet shows no alert dialog when the activity is already finishing.
 */
package com.drarivio.android.ui.utils;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.UnknownHostException;

@RunWith(RobolectricTestRunner.class)
public class CallbackFailureCheckerTest {
    @Test
    public void aConnectionExceptionIsHandledEvenOnlineAndAFinishingActivityGetsNoAlert() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Finishing the activity before the call is what makes a null latest alert the expected
        // result.
        activity.finish();
        assertTrue(CallbackFailureChecker.checkCommonFailures(activity, new UnknownHostException()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
