/*
 * Draws a landscape tablet outline sized from the view width: a filled rounded body, a thin
 * stroked rectangle marking the screen inside a border, and a stroked circle centred in the
 * right-hand border. onMeasure sets the height to a fixed fraction of the width, onSizeChanged
 * caches the shapes, and onDraw paints them with one Paint whose style it switches. The static
 * helpers give the height and screen rectangle for a given width, so other code can place content
 * over the screen without an instance.
 */
package com.lantalix.ui.onboarding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class TabletView extends View {

    /**
     * Border width on every side, as a fraction of view width.
     */
    private static final float RATIO_BORDER_WIDTH           = 0.074f;
    private static final float RATIO_COMPONENT_BORDER_WIDTH = 0.005f;
    private static final float RATIO_CORNER_ROUND           = 0.039f;
    
    private static final float RATIO_BUTTON_MARGIN          = 0.01f;
    
    /**
     * Height-to-width ratio; a width of 1000 px gives a height of 728 px.
     */
    private static final float RATIO_HEIGHT                 = 0.728f;

    private static final int   COLOR_BORDER                 = Color.rgb(251, 252, 254);
    private static final int   COLOR_COMPONENT              = Color.rgb(221, 223, 224);

    private Paint   mPaint              = new Paint();
    private RectF   mBounds             = new RectF();
    private RectF   mInnerBounds        = new RectF();

    private float   mBorderWidth;
    private float   mComponentBorderWidth;

    private float   mButtonMargin;

    private float   mRoundRadius;

    public TabletView(Context context) {
        this(context, null);
    }

    public TabletView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabletView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
    }

    /**
     * Uses the height from computeMinHeight, not the view's actual height, so it matches
     * mInnerBounds only when the height spec did not force a different height.
     */
    public static RectF computeContentRect(int tabletWidth) {
        RectF rect = new RectF();
        float borderWidth = RATIO_BORDER_WIDTH * tabletWidth;

        rect.set(borderWidth, borderWidth, tabletWidth - borderWidth, computeMinHeight(tabletWidth) - borderWidth);
        
        return rect;
    }

    @Override
    protected void onSizeChanged(int w, int h, int old_w, int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);

        mBounds.set(0, 0, w, h);
        mRoundRadius = w * RATIO_CORNER_ROUND;
        mBorderWidth = w * RATIO_BORDER_WIDTH;
        
        mInnerBounds.set(mBorderWidth, mBorderWidth, w - mBorderWidth, h - mBorderWidth);
        mComponentBorderWidth = w * RATIO_COMPONENT_BORDER_WIDTH;

        mButtonMargin = w * RATIO_BUTTON_MARGIN;
    }

    /**
     * Width comes from the parent's spec when it is exact; otherwise only the padding is
     * requested. Height follows the resolved width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + 0;
        width = resolveSizeAndState(width, widthMeasureSpec, 1);

        int height = getPaddingTop() + getPaddingBottom() + computeMinHeight(width);
        height = resolveSizeAndState(height, heightMeasureSpec, 0);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The style is set back to fill on every pass because the previous pass left the paint in
        // stroke mode.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(COLOR_BORDER);
        canvas.drawRoundRect(mBounds, mRoundRadius, mRoundRadius, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(COLOR_COMPONENT);
        mPaint.setStrokeWidth(mComponentBorderWidth);
        canvas.drawRect(mInnerBounds, mPaint);

        // The inner width is the full width minus two borders, so this reduces to the width minus
        // half a border, which is the middle of the right border. The radius then becomes half a
        // border minus the margin. At a width of 1000 the border is 74, the centre x is 963, the
        // margin is 10 and the radius is 27.
        float btnCenter = mBounds.width() - mBorderWidth 
                                    + (mBounds.width() - mInnerBounds.width() - mBorderWidth) / 2f;
        float btnRadius = mBounds.width() - btnCenter - mButtonMargin;
        canvas.drawCircle(btnCenter, mBounds.height() / 2f, btnRadius, mPaint);
    }

    public static int computeMinHeight(int width) {
        return (int) (width * RATIO_HEIGHT);
    }
}
