/*
 * Draws a Drawable between adjacent items of a RecyclerView laid out by a LinearLayoutManager.
 * getItemOffsets reserves a gap of the drawable's intrinsic size before every item but the first,
 * on top when vertical and on the left when horizontal. onDrawOver then paints the drawable into
 * that gap. A null drawable disables both steps, and any other layout manager makes getOrientation
 * throw.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * To add divider to RecyclerView
 * 
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;

    public DividerItemDecoration(Context context, AttributeSet attr) {
        // Takes the theme's listDivider drawable, which may be null and then disables the
        // decoration. The TypedArray is recycled once read.
        final TypedArray a = context.obtainStyledAttributes(attr, new int[] {android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    public DividerItemDecoration(Drawable divider) {
        mDivider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (mDivider == null) {
            return;
        }

        // A position below 1 covers the first item and a negative position, so gaps only sit
        // between items.
        if (parent.getChildPosition(view) < 1) { return; }

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            outRect.top = mDivider.getIntrinsicHeight();
        } else {
            outRect.left = mDivider.getIntrinsicWidth();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent) {
        if (mDivider == null) {
            super.onDrawOver(c, parent);
            return;
        }

        // Initialized because each orientation only fills in two of the bounds here
        int left = 0, right = 0, top = 0, bottom = 0, size;
        int orientation = getOrientation(parent);
        int childCount = parent.getChildCount();

        if (orientation == LinearLayoutManager.VERTICAL) {
            size = mDivider.getIntrinsicHeight();
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else { // horizontal
            size = mDivider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        // first child start 1
        for (int i = 1; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The divider is drawn over the gap reserved before the child's margin: e.g. top
                // 120 with topMargin 8 and size 2 draws from 110 to 112.
                bottom = child.getTop() - params.topMargin;
                top = bottom - size;
            } else { // horizontal
                // Horizontal mirror of the vertical case: left 300 with leftMargin 4 and size 2
                // draws from 294 to 296.
                right = child.getLeft() - params.leftMargin;
                left = right - size;
            }
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);

        }
    }

    private int getOrientation(RecyclerView parent) {
        // Both decoration callbacks go through here, so an unsupported layout manager fails on the
        // first layout or draw.
        if (!(parent.getLayoutManager() instanceof LinearLayoutManager)) { throw new IllegalStateException(
                "DividerItemDecoration can only be used with a LinearLayoutManager."); }
        return ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
    }
}
