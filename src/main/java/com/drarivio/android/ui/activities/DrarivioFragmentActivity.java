package com.drarivio.android.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.fragments.WebViewFragment;

/**
 * Hosts the fragment named by EXTRA_FRAGMENT_CLASS_NAME, with the intent's extras as its arguments.
 */
public class DrarivioFragmentActivity extends DrarivioBaseActivity {
    public static final String EXTRA_FRAGMENT_CLASS_NAME = "EXTRA_FRAGMENT_CLASS_NAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After a restore the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS_NAME),
                    getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof WebViewFragment && ((WebViewFragment) fragment).canGoBack()) {
            ((WebViewFragment) fragment).goBack();
        } else {
            super.onBackPressed();
        }
    }
}
