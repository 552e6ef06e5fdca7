package com.drarivio.android.ui.activities;

import android.os.Bundle;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.fragments.WebViewFragment;

/**
 * Shows the intent's data URL in a WebViewFragment; the intent's extras (title, POST data,
 * background colour) become the fragment's arguments.
 */
public class WebViewActivity extends DrarivioFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra(EXTRA_FRAGMENT_CLASS_NAME, WebViewFragment.class.getName());
        if (getIntent().getData() != null) {
            getIntent().putExtra(WebViewFragment.EXTRA_WEB_URL, getIntent().getDataString());
        }
        super.onCreate(savedInstanceState);
    }

    protected WebViewFragment getWebViewFragment() {
        return (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
