/*
 * Auto-advancing pager of promotional images for the Home placement. On each attach it fetches
 * promos, wraps each in an ImageView paired with its promo, and appends them to a list-backed
 * adapter; on an unhandled failure it shows one default image instead. A main-thread handler
 * advances one page every mPromoCycleTimeInSeconds, wrapping to the first, and any scroll restarts
 * that countdown. mLoadedImages remembers which pages came from the last load so a refresh can
 * remove them while pages added through addImage stay.
 */
package com.drarivio.android.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Promos;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.PromosService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PromoCarousel extends ViewPager {

    /**
     * Seconds between automatic page turns; overwritten from the promoCycleTimeInSeconds setting
     * on each refresh.
     */
    private int mPromoCycleTimeInSeconds = 8;

    public PromoCarousel(Context context) {
        super(context);
        setAdapter(new ViewPageItemAdapter(new ArrayList<PromoImage>(), getContext()));
    }

    public PromoCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new ViewPageItemAdapter(new ArrayList<PromoImage>(), getContext()));
    }

    private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.mScaleType = scaleType;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refetches on every attach, replacing the pages from the previous load.
        setPageMargin(50);
        updatePromosAds();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the pending page turn so it does not run while the view is detached.
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Images are cached in memory and on disk and decoded as RGB_565, which uses 2 bytes per pixel
     * instead of 4 for ARGB_8888.
     */
    private static final DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
            .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public void updatePromosAds() {
        mHandler.removeCallbacks(mRunnable);
        // Cancelled first so the old timer does not fire while pages are being swapped.
        mPromoCycleTimeInSeconds = Drarivio.getSettings().getInt("promoCycleTimeInSeconds", 8);

        if(!mLoadedImages.isEmpty()) {
            ((ViewPageItemAdapter)this.getAdapter()).removeAll(mLoadedImages);
            mLoadedImages.clear();
        }
        PromosService.getPromos("Home", new Callback<List<Promos>>() {
            @Override
            public void onSuccess(List<Promos> result) {
                List<PromoImage> imgs = new ArrayList<PromoImage>();
                for (final Promos p : result) {
                    final ImageView image = new ImageView(getContext());
                    image.setScaleType(mScaleType);
                    // The placeholder drawable stays visible until the loader replaces it
                    // asynchronously.
                    image.setImageResource(R.drawable.promo_default);
                    ImageLoader.getInstance().displayImage(p.getImage().getUrl(), image, options);
                    imgs.add(new PromoImage(image, p));
                }
                mLoadedImages.addAll(imgs);
                ((ViewPageItemAdapter) PromoCarousel.this.getAdapter()).addAll(imgs);
                PromoCarousel.this.setCurrentItem(0);
            }

            @Override
            public void onFailure(Throwable caught) {
                // When the common failure check returns true, no fallback page is added.
                if (!CallbackFailureChecker.checkCommonFailures(getContext(), caught)) {
                    List<PromoImage> imgs = new ArrayList<PromoImage>();
                    ImageView image = new ImageView(getContext());
                    image.setScaleType(mScaleType);
                    image.setImageResource(R.drawable.promo_default);
                    if (Drarivio.getSettings().hasKey("defaultPromoImageUrl")) {
                        ImageLoader.getInstance()
                                .displayImage(Drarivio.getSettings().getString("defaultPromoImageUrl", ""), image, options);
                    }
                    imgs.add(new PromoImage(image, null));
                    // Tracked so the next successful load removes it.
                    mLoadedImages.addAll(imgs);
                    // The adapter is replaced with a new one holding only the fallback page, so
                    // any pages added by addImage are dropped as well.
                    PromoCarousel.this.setAdapter(new ViewPageItemAdapter(imgs, getContext()));
                    PromoCarousel.this.setCurrentItem(0);
                }
            }
        });
    }

    /**
     * Inserts an untracked page at the front; a null url keeps the placeholder. Such pages survive
     * updatePromosAds because they are not in mLoadedImages, but they carry no promo, so tapping
     * them does nothing.
     */
    public void addImage(String url) {
        ImageView image = new ImageView(getContext());
        image.setScaleType(mScaleType);
        image.setImageResource(R.drawable.promo_default);
        if (url != null) {
            ImageLoader.getInstance().displayImage(url, image, options);
        }
        ((ViewPageItemAdapter) this.getAdapter()).addItem(0, new PromoImage(image, null));
    }

    private final List<PromoImage> mLoadedImages = new ArrayList<>();

    /**
     * Bound to the main looper so page turns run on the UI thread wherever the view is created.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        mHandler.removeCallbacks(mRunnable);
        // Every scroll, manual or automatic, restarts the countdown. Because setCurrentItem in
        // mRunnable scrolls the pager, this also keeps the rotation going; with the default 8
        // seconds the delay is 8000 ms.
        mHandler.postDelayed(mRunnable, mPromoCycleTimeInSeconds * 1000);
    }

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null) {
                // Wraps after the last page: with 3 pages, index 2 goes to 0 and other indexes
                // advance by one.
                if (getCurrentItem() == getAdapter().getCount() - 1) {
                    setCurrentItem(0);
                } else {
                    setCurrentItem(getCurrentItem() + 1);
                }
            }
        }
    };

    /**
     * Page key object pairing the view with its promo, which is null for fallback and addImage
     * pages.
     */
    private static class PromoImage {
        public final ImageView imageView;
        public final Promos promo;

        public PromoImage(ImageView imageView, Promos promo) {
            this.imageView = imageView;
            this.promo = promo;
        }
    }

    private static class ViewPageItemAdapter extends PagerAdapter {

        /**
         * Holds the list passed in by reference, so adds and removes act on the caller's list.
         */
        private List<PromoImage> contents;
        private Context context;

        public ViewPageItemAdapter(List<PromoImage> contents, Context context) {
            this.contents = contents;
            this.context = context;
        }

        public void addAll(Collection<PromoImage> items) {
            this.contents.addAll(items);
            notifyDataSetChanged();
        }

        public void addItem(int index, PromoImage image) {
            this.contents.add(index, image);
            notifyDataSetChanged();
        }

        public void removeAll(Collection<PromoImage> items) {
            this.contents.removeAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.contents.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            if (obj instanceof PromoImage) {
                // Each key owns one view, so a page matches only its own ImageView.
                return ((PromoImage) obj).imageView.equals(view);
            } else {
                return false;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE is returned for a page no longer in the list, which makes the pager
            // drop it. Other pages move to their current index.
            if (!this.contents.contains(object)) {
                return POSITION_NONE;
            }
            return this.contents.indexOf(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final PromoImage promoImage = this.contents.get(position);

            promoImage.imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Promos promo = promoImage.promo;
                    // Pages without a promo ignore taps.
                    if (promo == null) {
                        return;
                    }
                    AdClickHandler
                            .handleClick(promo.getId(), promo.getClickToUrl(), promo.getClickToCall(), context);
                }
            });
            // A reused view may still have a parent. addView throws IllegalStateException for a
            // view that already has a parent, so it is detached first.
            ViewParent parent = promoImage.imageView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(promoImage.imageView);
            }
            container.addView(promoImage.imageView);
            // The PromoImage itself is the key later passed to isViewFromObject, getItemPosition
            // and destroyItem.
            return promoImage;
        }

        /**
         * The page's view is detached, so a dropped page is no longer drawn.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(((PromoImage) object).imageView);
        }
    }
}
