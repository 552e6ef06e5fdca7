package com.drarivio.android.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.services.AuthenticationService;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;

/**
 * Signs a user in to the account (client code) of its keyword, then opens the main screen with
 * this screen's extras, so an EXTRA_KIOSK_ACTION that needed sign-in runs there.
 */
public class LoginActivity extends DrarivioBaseActivity {
    public static final String EXTRA_KEYWORD = "com.drarivio.android.ui.activities.LoginActivity.EXTRA_KEYWORD";

    public static Intent buildIntent(Context context, String keyword) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_KEYWORD, keyword);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setPageName("Login");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getIntent().getBooleanExtra("EXTRA_SHOW_TOOLBAR", false)) {
            toolbar.setVisibility(View.VISIBLE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
    }

    private void signIn() {
        String username = ((EditText) findViewById(R.id.username)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.password)).getText().toString();
        final TextView error = findViewById(R.id.error);
        error.setVisibility(View.GONE);
        final String anonymousUsername = UsersService.isUserAnonymous(this) ? Drarivio.getUsername() : null;
        String keyword = getIntent().getStringExtra(EXTRA_KEYWORD);
        if (keyword != null) {
            Drarivio.setClientCode(keyword);
        }
        setProgressDialog(ProgressDialog.show(this, "Please wait...", "Signing in...", true));
        AuthenticationService.login(username, password, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                setProgressDialog(null);
                if (getIntent().getBooleanExtra("EXTRA_DELETE_ANONYMOUS_USER", false) && anonymousUsername != null) {
                    UsersService.deleteUser(anonymousUsername, null);
                }
                startActivity(((DrarivioApplication) getApplication()).onLoggedIn(true, getIntent().getExtras()));
                finish();
            }

            @Override
            public void onFailure(Throwable t) {
                setProgressDialog(null);
                if (!CallbackFailureChecker.checkCommonFailures(LoginActivity.this, t)) {
                    error.setText(R.string.login_failed);
                    error.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
