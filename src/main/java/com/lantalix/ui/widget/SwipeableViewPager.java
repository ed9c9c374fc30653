package com.lantalix.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping between pages can be turned off, e.g. while the page's image is zoomed
 * and a drag should pan it instead.
 */
public class SwipeableViewPager extends ViewPager {

    private boolean mSwipingEnabled = true;

    public SwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableSwiping(boolean enabled) {
        mSwipingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled, drags are never intercepted, so they reach the child view (for example a
        // zoomed image that pans).
        return mSwipingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false without calling super leaves the pager untouched by the gesture while
        // swiping is off.
        return mSwipingEnabled && super.onTouchEvent(ev);
    }
}
