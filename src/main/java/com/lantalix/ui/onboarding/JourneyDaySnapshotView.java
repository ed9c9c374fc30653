/*
 * Draws a day heading: the day label in the main colour inside a pill outline whose left end runs
 * past the view's left edge. Every size is a fraction of the width. onMeasure sets the text size
 * and measures the label to get a height, and onSizeChanged recomputes the text bounds, margins
 * and outline rectangle that onDraw uses.
 */
package com.lantalix.ui.onboarding;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lantalix.R;

public class JourneyDaySnapshotView extends View {

    private static final float RATIO_TEXT_SIZE = 0.07f;
    private static final float RATIO_OUTLINE_PADDING = 0.03f;
    private static final float RATIO_OUTLINE_WIDTH = 0.01f;
    private static final float RATIO_MARGIN = 0.03f;

    private float mMargin;
   
    private Paint mPaint = new Paint();
    private RectF mOutlineBounds = new RectF();
    private Rect mTextBounds = new Rect();

    private int mOutlineColor;
    private float mOutlinePadding;

    private int mMinHeight;
    /**
     * Label that is both measured and drawn; setDayNumber replaces it with a formatted string
     * resource.
     */
    private String mDayNumber = "Day 1";

    public JourneyDaySnapshotView(Context context) {
        this(context, null);
    }

    public JourneyDaySnapshotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JourneyDaySnapshotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        Resources resources = getResources();

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        
        mOutlineColor = resources.getColor(R.color.main_color);
    }
    
    /**
     * Stores the label only; its bounds and outline are recomputed on the next measure or size
     * change, so it should be set before the view is laid out.
     */
    public void setDayNumber(int number) {
        Resources resources = getResources();
        mDayNumber = resources.getString(R.string.title_number_of_days, number);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Stroke width and text size scale with the width: at 1000 px the outline is 10 px thick
        // and the text size is 70 px.
        mPaint.setStrokeWidth(RATIO_OUTLINE_WIDTH * w);
        mPaint.setTextSize(RATIO_TEXT_SIZE * w);

        // Margin and inner padding share one value, 30 px at a width of 1000.
        mOutlinePadding = mMargin = RATIO_MARGIN * w;
        
        mPaint.getTextBounds(mDayNumber, 0, mDayNumber.length(), mTextBounds);
        
        // Pill height is the text height plus padding above and below; with 50 px text and 30 px
        // padding it is 110 px.
        float outlineHeight = mTextBounds.height() + 2 * mOutlinePadding;
        
        // A left edge of minus the pill height puts the rounded left end off-screen, so only the
        // right end shows as a cap; the right edge reaches half a pill height past the text. With
        // the numbers above the box is -110, 30, textWidth + 85, 140.
        mOutlineBounds.set(
                -outlineHeight, 
                mMargin, 
                mTextBounds.width() + mMargin + outlineHeight / 2, 
                mMargin + outlineHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferredWidth = 0;
        preferredWidth += getPaddingLeft() + getPaddingRight();

        int resolvedWidth = resolveSizeAndState(preferredWidth, widthMeasureSpec, 1);
        // Text bounds depend on the paint's text size, which calculateMinHeight sets from the
        // width as onSizeChanged does, so the first measure already fits the drawn text.
        calculateMinHeight(resolvedWidth, 0);
        int minHeight = mMinHeight + getPaddingBottom() + getPaddingTop();
        int resolvedHeight = resolveSizeAndState(minHeight, heightMeasureSpec, 0);

        setMeasuredDimension(resolvedWidth, resolvedHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Text is filled, then the paint goes back to stroke for the outline, since both share one
        // paint.
        mPaint.setColor(mOutlineColor);
        mPaint.setStyle(Paint.Style.FILL);
        
        // Baseline sits one margin, the text height and one padding down, leaving padding between
        // the pill top and the text; 30 + 50 + 30 = 110 in the example.
        canvas.drawText(mDayNumber, mMargin, mMargin + mTextBounds.height() + mOutlinePadding, mPaint);
        
        mPaint.setStyle(Paint.Style.STROKE);
        
        // A radius of half the height gives fully round ends.
        canvas.drawRoundRect(mOutlineBounds, mOutlineBounds.height() / 2 , mOutlineBounds.height() / 2, mPaint);
    }

    private void calculateMinHeight(int width, int height) {
        mPaint.setTextSize(RATIO_TEXT_SIZE * width);
        mPaint.getTextBounds(mDayNumber, 0, mDayNumber.length(), mTextBounds);
        
        // Four margin widths plus the text height: the outer margins above and below the pill and
        // the padding inside it. At width 1000 with 50 px text this is 120 + 50 = 170.
        mMinHeight = (int) (2 * RATIO_MARGIN * width + 2 * RATIO_MARGIN * width + mTextBounds.height());
    }
}
