/*
 * IndicatorView draws a row of dots, one per page, centred in the view. setIndicatorCount changes
 * the size and so asks for a new layout. setCurrentIndex only redraws.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page indicator: one dot per page, the current page's dot opaque and the others faded, centred
 * in the view.
 */
public class IndicatorView extends View {

    private static final int DOT_DIAMETER_DP = 8;
    private static final int DOT_SPACING_DP = 8;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Converted from dp to pixels once, using the display density.
     */
    private final float mDotDiameter;
    private final float mDotSpacing;
    private int mIndicatorCount;
    private int mCurrentIndex;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mDotDiameter = DOT_DIAMETER_DP * density;
        mDotSpacing = DOT_SPACING_DP * density;
    }

    /**
     * The index is not checked against the count, as it may be set before the count.
     */
    public void setCurrentIndex(int index) {
        mCurrentIndex = index;
        invalidate();
    }

    /**
     * The width depends on the count, so a new measure is requested as well as a redraw.
     */
    public void setIndicatorCount(int count) {
        mIndicatorCount = count;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example at density 2 with 3 dots: 3 × 16 + 2 × 16 = 80 px plus padding. A count of 0
        // gives no dots and no spacing.
        int width = (int) Math.ceil(mIndicatorCount * mDotDiameter
                + Math.max(0, mIndicatorCount - 1) * mDotSpacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(mDotDiameter) + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the wanted size unless the parent's spec limits or fixes it.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = mDotDiameter / 2;
        float rowWidth = mIndicatorCount * mDotDiameter + Math.max(0, mIndicatorCount - 1) * mDotSpacing;
        // Starts at the first dot's centre: in a 100 px view with an 80 px row, (100 − 80) / 2 + 8
        // = 18.
        float x = (getWidth() - rowWidth) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < mIndicatorCount; i++) {
            // An index outside 0 to count − 1 leaves every dot faded.
            mPaint.setColor(i == mCurrentIndex ? Color.WHITE : 0x66FFFFFF);
            canvas.drawCircle(x, y, radius, mPaint);
            x += mDotDiameter + mDotSpacing;
        }
    }
}
