/*
 * ListView that asks a `LoadMoreListener` for the next page when scrolling comes within a
 * threshold of the end, showing an indeterminate progress footer while it waits. State is a page
 * counter, the item count seen after the last load, and a loading flag. The listener's return
 * value says whether a load began; false detaches the scroll listener and ends paging.
 * `setLoadMoreListener` must be called first, because it creates the progress bar and registers
 * the scroll callback.
 */
package com.drarivio.android.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

public class InfiniteScrollingListView extends ListView implements ListView.OnScrollListener {

    private int mVisibleThreshold = 5;
    private int mCurrentPage = 0;
    private int mPreviousTotalItemCount = 0;
    /**
     * Starts true, so the first data to arrive counts as a finished load and moves the page from 0
     * to 1.
     */
    private boolean mLoading = true;
    /**
     * The default listener never loads, which stops paging on the first trigger.
     */
    private LoadMoreListener mListener = new NoMoreLoadListener();
    private ProgressBar mProgressBar;

    public InfiniteScrollingListView(Context context) {
        super(context);
    }

    public InfiniteScrollingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfiniteScrollingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public InfiniteScrollingListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        mListener = listener;
        mProgressBar = new ProgressBar(getContext());
        mProgressBar.setIndeterminate(true);
        this.setOnScrollListener(this);
    }

    public void setVisibleThreshold(int threshold) {
        mVisibleThreshold = threshold;
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // reduce counted views by footer views
        totalItemCount = totalItemCount - getFooterViewsCount();
        // if item count shrinks, reset everything
        if (totalItemCount < mPreviousTotalItemCount) {
            // If the data is cleared to 0 items, loading is set true, so the next growth counts as
            // page 1 again.
            mCurrentPage = 0;
            mPreviousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                mLoading = true;
            }
        }
        // if loading, we're just waiting for the loader to finish
        if (mLoading && totalItemCount > mPreviousTotalItemCount) {
            // Growth while loading ends the load. For example, going from 20 to 40 items records
            // 40 and advances the page.
            mLoading = false;
            mPreviousTotalItemCount = totalItemCount;
            mCurrentPage++;
            try {
                // Wrapped in a try block because the footer may not have been added yet.
                removeFooterView(mProgressBar);
            } catch (Exception e) {
            }
        }
        // if we sort of hit the end, get more items
        if (!mLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold)) {
            // Asks for the page after the last completed one. The returned value becomes the new
            // loading state.
            mLoading = mListener.onLoadMore(mCurrentPage + 1, totalItemCount);
            if (!mLoading) {
                // Removing the scroll listener stops all further loads until `setLoadMoreListener`
                // registers it again.
                setOnScrollListener(null);
            } else {
                addFooterView(mProgressBar);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    public interface LoadMoreListener {
        boolean onLoadMore(int page, int totalItemCount);
    }

    public static class NoMoreLoadListener implements LoadMoreListener {
        @Override
        public boolean onLoadMore(int page, int totalItemCount) {
            return false;
        }
    }

}
