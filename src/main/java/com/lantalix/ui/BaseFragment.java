package com.lantalix.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.lantalix.R;

/**
 * Base of the app's content fragments: pull-to-refresh through the layout's swipe_refresh_layout
 * and a loading state through its progressbar view.
 */
public class BaseFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The layout's swipe_refresh_layout once the view exists. Before that (results may arrive
     * while onCreateView runs), and for layouts without one, a detached layout stands in, so it
     * is never null after onAttach.
     */
    protected SwipeRefreshLayout mSwipeLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps a layout already set by an earlier attach or view of this instance.
        if (mSwipeLayout == null) {
            mSwipeLayout = new SwipeRefreshLayout(context);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SwipeRefreshLayout swipeLayout = view.findViewById(R.id.swipe_refresh_layout);
        if (swipeLayout != null) {
            mSwipeLayout = swipeLayout;
        }
        // Set on every view creation, because each new view brings a new layout instance.
        mSwipeLayout.setOnRefreshListener(this);
    }

    /**
     * Subclasses that reload override this; by default the spinner just stops.
     */
    @Override
    public void onRefresh() {
        mSwipeLayout.setRefreshing(false);
    }

    /**
     * Does nothing while the fragment has no view yet.
     */
    public void setLoading(boolean loading) {
        View view = getView();
        if (view != null) {
            setLoading(view, loading);
        }
    }

    /**
     * Takes the root explicitly, so it also works inside onCreateView, before getView returns it.
     */
    public void setLoading(View root, boolean loading) {
        View progress = root.findViewById(R.id.progressbar);
        if (progress != null) {
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }
}
