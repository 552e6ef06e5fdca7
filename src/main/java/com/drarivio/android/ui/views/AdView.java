/*
 * Banner container that, on every cycle, replaces its child with either an in-house image ad or an
 * AdMob banner. The choice is random, weighted by a configured percentage. Settings are read once
 * into static fields when the class loads. The cycle is a self-rescheduling Handler runnable that
 * starts on attach, if the view is visible, and stops on detach. The ad context selects both the
 * in-house ad request and the AdMob unit id.
 */
package com.drarivio.android.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Ad;
import com.drarivio.sdk.entities.DrarivioMap;
import com.drarivio.sdk.services.AdsService;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.Drarivio;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Random;

public class AdView extends FrameLayout {
    static final long sCycleTimeSeconds;
    static final DrarivioMap sAdMobUnitMap;
    static final DrarivioMap sAdPercentages;
    static final Random sRand;

    static {
        // These settings are read once, when the class loads, so later changes are not picked up.
        // The value under "Drarivio" is the percentage of cycles that show an in-house ad; the rest
        // use AdMob.
        sAdPercentages = new DrarivioMap(Drarivio.getSettings().getString("adPercentages", "Drarivio,100"));
        sRand = new Random();
        // The default of 60 seconds becomes the 60000 ms repost delay used by the cycle.
        sCycleTimeSeconds = Drarivio.getSettings().getLong("adCycleTimeInSeconds", 60);
        // Maps an ad context to an AdMob unit id. Contexts without an entry fall back to
        // `mDefaultAdMobUnitId`.
        sAdMobUnitMap = new DrarivioMap(Drarivio.getSettings().getString("AndroidAdUnits", ""));
    }

    private String mAdContext = null;
    private com.google.android.gms.ads.AdView mAdMobAd = null;
    private DrarivioAdView mDrarivioAd = null;
    private final Handler mHandler = new Handler();
    /**
     * Loads an ad and then schedules itself again. Only `removeCallbacks` in
     * `onDetachedFromWindow`, or a restart from `setAdContext`, interrupts the loop.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            loadAd();
            mHandler.postDelayed(mRunnable, sCycleTimeSeconds * 1000);
        }
    };
    private String mDefaultAdMobUnitId;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdView);
        String adContext = a.getString(R.styleable.AdView_ad_context);
        if (adContext != null) {
            mAdContext = adContext;
        }
        a.recycle();
        mDefaultAdMobUnitId = context.getString(R.string.admob_default_ad_unit_id);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view that is not visible at attach time starts no cycle until it is attached again.
        if (getVisibility() == VISIBLE) {
            mRunnable.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * With an in-house ad showing, only that ad is refetched for the new context and the timer
     * keeps running. With AdMob showing, the cycle restarts immediately, because the unit id is
     * chosen only when an ad loads. If neither is showing, the context is just stored.
     */
    public void setAdContext(String adContext) {
        mAdContext = adContext;
        if (!Drarivio.getSettings().getBoolean("adBannersEnabled", true)) {
            return;
        }
        if (mDrarivioAd != null) {
            mDrarivioAd.setAdContext(mAdContext);
        } else if (mAdMobAd != null) {
            mHandler.removeCallbacks(mRunnable);
            mRunnable.run();
        }
    }

    private void loadAd() {

        // When banners are disabled, nothing is replaced, but the runnable still reschedules, so a
        // later re-enable takes effect on the next tick.
        if (!Drarivio.getSettings().getBoolean("adBannersEnabled", true)) {
            return;
        }

        // The old child is removed and any AdMob view destroyed before a new one is created, so at
        // most one ad lives in this container.
        removeAllViews();

        if (mAdMobAd != null) {
            mAdMobAd.destroy();
        }
        mAdMobAd = null;
        mDrarivioAd = null;

        View ad;
        // `nextInt(100)` yields 0–99. With "Drarivio,70", values 0–69 pick the in-house ad, which
        // is 70% of cycles. A map without a "Drarivio" entry falls back to 0, so every cycle uses
        // AdMob.
        if (sRand.nextInt(100) < sAdPercentages.getInt("Drarivio", 0)) {
            mDrarivioAd = new DrarivioAdView(getContext());
            mDrarivioAd.setAdContext(mAdContext);
            ad = mDrarivioAd;
        } else {
            mAdMobAd = new com.google.android.gms.ads.AdView(getContext());
            mAdMobAd.setAdSize(AdSize.SMART_BANNER);
            String unitId = sAdMobUnitMap.getString(mAdContext, mDefaultAdMobUnitId);
            mAdMobAd.setAdUnitId(unitId);
            AdRequest request = new AdRequest.Builder().build();
            mAdMobAd.loadAd(request);
            ad = mAdMobAd;
        }
        addView(ad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Image view that fetches a banner for a context, shows it, records a view metric and forwards
     * taps to `AdClickHandler`.
     */
    private static class DrarivioAdView extends AppCompatImageView implements View.OnClickListener {

        private Ad mAd;

        public DrarivioAdView(Context context) {
            this(context, null);
        }

        public DrarivioAdView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public DrarivioAdView(Context context, AttributeSet attrs, int defaultStyle) {
            super(context, attrs, defaultStyle);
            setOnClickListener(this);
            // 50dp converted to pixels, e.g. 100 px at density 2.0.
            setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        }

        public void setAdContext(String adContext) {
            AdsService.getAd(adContext, AdsService.Type.AD_BANNER, new Callback<Ad>() {
                @Override
                public void onSuccess(Ad result) {
                    // Stored even when null, so `onClick` ignores taps until an ad arrives.
                    mAd = result;
                    if (result != null) {
                        DrarivioAdView.this.setVisibility(VISIBLE);
                        MetricsService.send(MetricsService.Type.VIEW_PROMO, Long.toString(mAd.getId()), getContext(), null);
                        ImageLoader.getInstance().displayImage(result.getImage().getUrl(), DrarivioAdView.this, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                // Keeps the image's aspect ratio at full view width. For a 1080 px
                                // view and a 540×100 bitmap, the factor is 2.0 and the height
                                // becomes 200 px.
                                double viewWidth = DrarivioAdView.this.getWidth();
                                double bitmapWidth = bitmap.getWidth();
                                double scaleFactor = viewWidth / bitmapWidth;
                                ViewGroup.LayoutParams layoutParams = DrarivioAdView.this.getLayoutParams();
                                layoutParams.height = (int) (bitmap.getHeight() * scaleFactor);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                    } else {
                        DrarivioAdView.this.setVisibility(GONE);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // A failed fetch hides the view, as a null ad does.
                    DrarivioAdView.this.setVisibility(GONE);
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (mAd == null) {
                return;
            }

            AdClickHandler.handleClick(mAd.getId(), mAd.getClickToUrl(), mAd.getClickToCall(), getContext());
        }

    }

}
