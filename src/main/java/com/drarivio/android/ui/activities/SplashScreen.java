package com.drarivio.android.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;

/**
 * The launcher: shown while the settings load, then goes on to the main screen (signing in an
 * anonymous user when the app needs no sign-in) or to sign-in. The launching intent's extras go
 * along either way.
 */
public class SplashScreen extends DrarivioBaseActivity {
    private boolean mWaiting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mWaiting = true;
        getApp().setSettingsListener(new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                stopWaiting();
                onSettingsLoaded();
            }

            @Override
            public void onFailure(Throwable t) {
                stopWaiting();
                showFailure(t);
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mWaiting) {
            stopWaiting();
        }
        super.onDestroy();
    }

    private DrarivioApplication getApp() {
        return (DrarivioApplication) getApplication();
    }

    private void stopWaiting() {
        mWaiting = false;
        getApp().setSettingsListener(null);
    }

    private void onSettingsLoaded() {
        if (Drarivio.getUsername() != null) {
            startMain(false);
        } else if (getResources().getBoolean(R.bool.drarivio_no_login_available)) {
            UsersService.createAnonymousUser(new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    startMain(true);
                }

                @Override
                public void onFailure(Throwable t) {
                    showFailure(t);
                }
            });
        } else {
            String clientCode = Drarivio.getClientCode();
            Intent intent = clientCode == null ? new Intent(this, CredentialSelectionActivity.class)
                    : LoginActivity.buildIntent(this, clientCode);
            intent.putExtras(getIntent());
            startActivity(intent);
            finish();
        }
    }

    private void startMain(boolean isFirstLogin) {
        startActivity(getApp().onLoggedIn(isFirstLogin, getIntent().getExtras()));
        finish();
    }

    private void showFailure(Throwable t) {
        if (CallbackFailureChecker.checkCommonFailures(this, t)) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.error_no_internet_title)
                .setMessage(getString(R.string.splash_load_failed) + "\n" + t.getMessage())
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }
}
