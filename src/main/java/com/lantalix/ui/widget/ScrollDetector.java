/*
 * Turns vertical scroll deltas into at most one callback per direction run: positive dy fires
 * onScrollUp and negative dy fires onScrollDown once the run's total passes a threshold.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.view.ViewConfiguration;

public class ScrollDetector {
	
	public static interface ScrollMotionListener {
		public void onScrollUp();
		public void onScrollDown();
	}
	
	private int mTouchSlop;
	
	private int mScrollY = 0;
	
	private int mDirectionY = 1;
	
	private int mDeltaY = 0;
	
	private boolean mEventTriggered = false;
	
	private ScrollMotionListener mListener;
	
	
	public ScrollDetector(Context context, ScrollMotionListener l) {
	    // The threshold is ten times the platform touch slop; a scaled slop of 8 pixels means more
	    // than 80 pixels in one direction.
	    mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 10;
		mListener = l;
	}
	
	public int getScrollY() {
		return mScrollY;
	}
	
	public void onScrolled(int dx, int dy) {
		mScrollY += dy;
		// A delta against the current direction starts a new run and re-arms the callback.
		if (mDirectionY * dy < 0) {
			mDeltaY = dy;
			mDirectionY = (int) Math.signum(mDeltaY);
			mEventTriggered = false;
		}
		if (mDirectionY > 0 && dy > 0) {
			mDeltaY += dy;
			if (Math.abs(mDeltaY) > mTouchSlop && !mEventTriggered) {
				mListener.onScrollUp();
				mEventTriggered = true;
			}
		} else if (mDirectionY < 0 && dy < 0) {
			mDeltaY += dy;
			if (Math.abs(mDeltaY) > mTouchSlop && !mEventTriggered) {
				mListener.onScrollDown();
				mEventTriggered = true;
			}
		}
	}
}
