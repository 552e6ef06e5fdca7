package com.drarivio.android.ui.fragments;

import android.support.v4.app.Fragment;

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
}
