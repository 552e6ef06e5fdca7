package com.drarivio.android.ui.fragments;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.services.Callback;

import java.util.List;

/**
 * Base of the library's fragments. The page name defaults to the EXTRA_ACTIVITY_TITLE argument, so
 * a caller's title is kept in place of one the page brings.
 */
public class DrarivioBaseFragment extends Fragment {
    private String mPageName;

    public void setPageName(String pageName) {
        mPageName = pageName;
    }

    public String getPageName() {
        if (mPageName == null && getArguments() != null) {
            return getArguments().getString("EXTRA_ACTIVITY_TITLE");
        }
        return mPageName;
    }

    /**
     * Shows a list call's answer in the view's android.R.id.list (android.R.id.empty when there is
     * none) through the adapter that adapter() makes; failures go to CallbackFailureChecker. An
     * answer that comes after the fragment has gone is dropped.
     */
    protected abstract class ListCallback<T> implements Callback<List<T>> {
        private final View mView;

        protected ListCallback(View view) {
            mView = view;
        }

        protected abstract ListAdapter adapter(List<T> result);

        @Override
        public void onSuccess(List<T> result) {
            if (isAdded()) {
                ListView list = (ListView) mView.findViewById(android.R.id.list);
                list.setEmptyView(mView.findViewById(android.R.id.empty));
                list.setAdapter(adapter(result));
            }
        }

        @Override
        public void onFailure(Throwable t) {
            if (isAdded()) {
                CallbackFailureChecker.checkCommonFailures(getActivity(), t);
            }
        }
    }
}
