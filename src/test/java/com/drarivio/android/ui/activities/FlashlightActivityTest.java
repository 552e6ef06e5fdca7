/*
 * Tests the flashlight screen against Robolectric's fake CameraManager. Cameras with or without a
 * flash unit are added, and then a fresh activity is started.
 */
package com.drarivio.android.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.*;
import android.widget.CompoundButton;

import com.drarivio.android.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class FlashlightActivityTest {
    private final CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);

    /**
     * Registers a camera whose characteristics report FLASH_INFO_AVAILABLE as given, then starts a
     * new activity so that it sees every camera present at that moment, and returns its toggle
     * button.
     */
    private CompoundButton addCameraAndStart(String id, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(cameras).addCamera(id, characteristics);
        return Robolectric.setupActivity(FlashlightActivity.class).findViewById(R.id.flashlight_button);
    }

    @Test
    public void buttonTurnsTheFirstFlashOnAndOffAndWithoutOneStaysOff() {
        CompoundButton button = addCameraAndStart("0", false);
        // The only camera has no flash, so the toggle stays unchecked and a toast explains why.
        button.performClick();
        assertFalse(button.isChecked());
        assertEquals("This device has no flashlight.", ShadowToast.getTextOfLatestToast());

        // Camera "0" is still registered without a flash; the torch must go to camera "1", the
        // first one that has a flash.
        button = addCameraAndStart("1", true);
        button.performClick();
        assertTrue(shadowOf(cameras).getTorchMode("1"));
        button.performClick();
        assertFalse(shadowOf(cameras).getTorchMode("1"));
    }
}
