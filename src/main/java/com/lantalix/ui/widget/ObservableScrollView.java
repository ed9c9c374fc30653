package com.lantalix.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * A subclass of ScrollView that exposes scroll changes by allowing an
 * interface to be deposited that will receive the basic ScrollView callbacks.
 */
public class ObservableScrollView extends ScrollView {

    /**
     * Interface definition for a callback to be invoked when a
     * {@link ObservableScrollView}'s scroll position changes.
     */
    public interface Callbacks {
        public void onScrollChanged(int dx, int dy);
    }
    /**
     * Callbacks are only ever added, and duplicates are skipped.
     */
    private ArrayList<Callbacks> mCallbacks = new ArrayList<Callbacks>();

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (Callbacks c : mCallbacks) {
            // Callbacks receive deltas since the last scroll, not absolute positions.
            c.onScrollChanged(l - oldl, t - oldt);
        }
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    public void addCallbacks(Callbacks cb) {
        if (!mCallbacks.contains(cb)) {
            mCallbacks.add(cb);
        }
    }
}
