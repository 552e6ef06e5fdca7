package com.drarivio.android.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.fragments.WebViewFragment;

/**
 * Shows the intent's data URL in a WebViewFragment; the intent's extras (title, POST data,
 * background colour) become the fragment's arguments.
 */
public class WebViewActivity extends DrarivioBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            if (getIntent().getExtras() != null) {
                arguments.putAll(getIntent().getExtras());
            }
            if (getIntent().getData() != null) {
                arguments.putString(WebViewFragment.EXTRA_WEB_URL, getIntent().getDataString());
            }
            WebViewFragment fragment = new WebViewFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    protected WebViewFragment getWebViewFragment() {
        return (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public void onBackPressed() {
        if (getWebViewFragment() != null && getWebViewFragment().canGoBack()) {
            getWebViewFragment().goBack();
        } else {
            super.onBackPressed();
        }
    }
}
