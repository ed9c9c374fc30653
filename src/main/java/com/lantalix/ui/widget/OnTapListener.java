/*
 * Attached as a view's touch listener, it feeds every event to a GestureDetectorCompat that calls
 * back into this same object. onTouch ignores the detector's result and returns false on every
 * path, so the view's own touch handling still runs. For the same reason the return values of the
 * gesture callbacks here change nothing. onDown returns true and the other callbacks do nothing,
 * so a tap is the only gesture that reaches a subclass.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lantalix.util.LogUtils;

/**
 * Touch listener that routes taps through a gesture detector; subclasses supply
 * onSingleTapUp.
 */
public abstract class OnTapListener implements View.OnTouchListener, GestureDetector.OnGestureListener {

    private GestureDetectorCompat mDetector;

    public OnTapListener(Context context) {
        mDetector = new GestureDetectorCompat(context, this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        LogUtils.LOGD("joey", "onTouch = " + event.getAction());
        mDetector.onTouchEvent(event);
        if (event.getAction()== MotionEvent.ACTION_DOWN) {
            return false;
        }

        return false;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public abstract boolean onSingleTapUp(MotionEvent motionEvent);
}
