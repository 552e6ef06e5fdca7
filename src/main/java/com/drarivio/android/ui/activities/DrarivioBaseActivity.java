package com.drarivio.android.ui.activities;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.views.AdView;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.MetricsService;

/**
 * Base of every screen: its metric page name, its title, the ad context of its AdView (R.id.adView)
 * and a progress dialog that is dismissed with the screen. Callers may set these through the
 * EXTRA_ACTIVITY_* extras, which win over what the subclass sets before onCreate.
 */
public class DrarivioBaseActivity extends AppCompatActivity {
    public static final String EXTRA_ACTIVITY_TITLE = "EXTRA_ACTIVITY_TITLE";
    public static final String EXTRA_HIDE_ADS = "EXTRA_HIDE_ADS";
    public static final String EXTRA_ACTIVITY_METRIC_NAME = "EXTRA_ACTIVITY_METRIC_NAME";
    public static final String EXTRA_ACTIVITY_AD_CONTEXT = "EXTRA_ACTIVITY_AD_CONTEXT";

    private String mPageName;
    private String mPageTitle;
    private String mAdContext;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mPageTitle = extras.getString(EXTRA_ACTIVITY_TITLE, mPageTitle);
            mPageName = extras.getString(EXTRA_ACTIVITY_METRIC_NAME, mPageName);
            mAdContext = extras.getString(EXTRA_ACTIVITY_AD_CONTEXT, mAdContext);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mPageTitle != null) {
            setPageTitle(mPageTitle);
        }
        updateActionBarColor();
        AdView adView = findViewById(R.id.adView);
        if (adView != null) {
            if (getIntent().getBooleanExtra(EXTRA_HIDE_ADS, false)) {
                adView.setVisibility(View.GONE);
            } else if (mAdContext != null) {
                adView.setAdContext(mAdContext);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPageName != null) {
            MetricsService.send(MetricsService.Type.VIEW_PAGE, mPageName, this, null);
        }
    }

    @Override
    protected void onDestroy() {
        setProgressDialog(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setPageName(String pageName) {
        mPageName = pageName;
    }

    public String getPageName() {
        return mPageName;
    }

    public void setPageTitle(String pageTitle) {
        mPageTitle = pageTitle;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(pageTitle);
        }
    }

    public void setAdContext(String adContext) {
        mAdContext = adContext;
        AdView adView = findViewById(R.id.adView);
        if (adView != null && !getIntent().getBooleanExtra(EXTRA_HIDE_ADS, false)) {
            adView.setAdContext(adContext);
        }
    }

    /** Replacing the dialog dismisses the one before. */
    public void setProgressDialog(ProgressDialog progressDialog) {
        if (mProgressDialog != null && mProgressDialog != progressDialog) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = progressDialog;
    }

    public ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }

    /** The action bar takes the primaryColor setting; one that does not parse is left out. */
    protected void updateActionBarColor() {
        ActionBar actionBar = getSupportActionBar();
        String primaryColor = Drarivio.getSettings().getString("primaryColor", null);
        if (actionBar != null && primaryColor != null) {
            try {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(primaryColor)));
            } catch (IllegalArgumentException e) {
            }
        }
    }
}
