package com.lantalix.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A subclass of ListView that exposes scroll changes by allowing an
 * interface to be deposited that will receive the basic ScrollView callbacks.
 */
public class ObservableListView extends ListView {

    /**
     * Interface definition for a callback to be invoked when a
     * {@link ObservableListView}'s scroll position changes.
     */
    public interface Callbacks {
        public void onScrollChanged(int dx, int dy);
    }
    /**
     * Callbacks are kept until the view is gone; there is no removal.
     */
    private ArrayList<Callbacks> mCallbacks = new ArrayList<>();

    public ObservableListView(Context context) {
        super(context);
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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
        // Adding the same callback twice is ignored, so it fires once per scroll.
        if (!mCallbacks.contains(cb)) {
            mCallbacks.add(cb);
        }
    }
}
