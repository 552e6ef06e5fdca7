package com.drarivio.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.widget.CompoundButton;

import com.drarivio.android.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlashlightActivityTest {
    private final CameraManager cameras =
            (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);

    private void addCamera(String id, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(cameras).addCamera(id, characteristics);
    }

    @Test
    public void buttonTurnsTheFirstFlashOnAndStoppingTurnsItOff() {
        addCamera("0", false);
        addCamera("1", true);
        ActivityController<FlashlightActivity> controller = Robolectric.buildActivity(FlashlightActivity.class).setup();
        CompoundButton button = controller.get().findViewById(R.id.flashlight_button);

        button.performClick();
        assertTrue(shadowOf(cameras).getTorchMode("1"));
        button.performClick();
        assertFalse(shadowOf(cameras).getTorchMode("1"));
        button.performClick();
        controller.pause().stop();
        assertFalse(shadowOf(cameras).getTorchMode("1"));
        assertFalse(button.isChecked());
    }

    @Test
    public void withoutAFlashTheButtonStaysOff() {
        addCamera("0", false);
        CompoundButton button = Robolectric.setupActivity(FlashlightActivity.class).findViewById(R.id.flashlight_button);
        button.performClick();
        assertFalse(button.isChecked());
        assertEquals("This device has no flashlight.", ShadowToast.getTextOfLatestToast());
    }
}
