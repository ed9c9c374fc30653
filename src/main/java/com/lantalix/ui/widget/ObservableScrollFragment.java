/*
 * Base list fragment that turns its list's scroll callbacks into an estimated vertical offset. It
 * forwards that offset, tagged with a page id from the arguments, to the host activity when the
 * activity implements ScrollObserver. The fragment must be registered as the list's
 * OnScrollListener for onScroll to run. Subclasses expose the list through getAbsListView and can
 * override the protected onScroll to change how the offset is forwarded.
 */
package com.lantalix.ui.widget;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;

import com.lantalix.util.LogUtils;

/**
 * Fragment that reports the scroll position of its list to a {@link ScrollObserver} activity.
 */
public abstract class ObservableScrollFragment extends Fragment implements AbsListView.OnScrollListener {

    public final static String ARG_PAGE_ID = "arg_page_id";

    public interface ScrollObserver {
        void onScroll(AbsListView listView, int pageId, int firstVisibleItemTop);
    }

    protected ScrollObserver mObserver;
    private int mPageId;
    private int mContentTopClearance;
    private View mPlaceHolder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without an observer the page id is never read, and scroll reports are dropped.
        if (activity instanceof ScrollObserver) {
            mObserver = (ScrollObserver)activity;
            mPageId = getArguments().getInt(ARG_PAGE_ID);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no scroll report reaches an activity after detach.
        mObserver = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        onScroll(view, mPageId, getScrollY(view));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public abstract AbsListView getAbsListView();

    protected void onScroll(AbsListView view, int pageId, int scrollY) {
        if (mObserver!=null) {
            mObserver.onScroll(view, pageId, scrollY);
        }
    }

    public void setContentTopClearance(int clearance) {
        // An unchanged clearance skips the relayout. The stored value is also added into
        // getScrollY's estimate.
        if (mContentTopClearance != clearance) {
            mContentTopClearance = clearance;
            AbsListView.LayoutParams lp = (AbsListView.LayoutParams)mPlaceHolder.getLayoutParams();
            lp.height = mContentTopClearance;
            mPlaceHolder.setLayoutParams(lp);
        }
    }

    /**
     * Estimates the list's vertical scroll offset from its first visible child.
     */
    private int getScrollY(AbsListView view) {
        View c = view.getChildAt(0);
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition = view.getFirstVisiblePosition();
        int top = c.getTop();

        LogUtils.LOGD("joey", "firstVisiblePosition=" + firstVisiblePosition  + " top=" + top + " mContentTopClearance=" + mContentTopClearance);
        // While the first row is visible, its top alone gives the offset.
        if (firstVisiblePosition == 0) {
            return -top;
        }

        // This assumes that every row above has the same height as the first visible child.
        // Example: position 3, top -40, height 100 and clearance 50 give 40 + 300 + 50 = 390.
        return -top + firstVisiblePosition * c.getHeight() + mContentTopClearance;
    }

}
