package com.drarivio.android.ui.activities;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.drarivio.android.ui.R;

/**
 * Turns the torch of the first camera with a flash on and off; it goes off when the screen stops.
 */
public class FlashlightActivity extends DrarivioBaseActivity implements CompoundButton.OnCheckedChangeListener {
    private CameraManager mCameraManager;
    private String mCameraId;
    private CompoundButton mButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashlight);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : mCameraManager.getCameraIdList()) {
                if (Boolean.TRUE.equals(mCameraManager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    mCameraId = id;
                    break;
                }
            }
        } catch (CameraAccessException e) {
        }
        mButton = findViewById(R.id.flashlight_button);
        mButton.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (mCameraId == null) {
            if (isChecked) {
                Toast.makeText(this, R.string.flashlight_unavailable, Toast.LENGTH_SHORT).show();
                button.setChecked(false);
            }
            return;
        }
        try {
            mCameraManager.setTorchMode(mCameraId, isChecked);
        } catch (CameraAccessException e) {
            Toast.makeText(this, R.string.flashlight_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStop() {
        mButton.setChecked(false);
        super.onStop();
    }
}
