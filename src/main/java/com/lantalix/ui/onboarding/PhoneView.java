/*
 * Draws a simple phone outline: a rounded body filling the view, a pill-shaped speaker slot near
 * the top and a round button near the bottom, each sized as a fraction of the view. onMeasure
 * derives the height from the width, onSizeChanged caches the shapes, and onDraw paints them with
 * one Paint whose colour it switches between the body and the parts. Both colours are read from
 * resources once, at construction.
 */
package com.lantalix.ui.onboarding;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lantalix.R;

public class PhoneView extends View {

    /**
     * Corner radius of the body as a fraction of view width.
     */
    private static final float RATIO_CORNER_ROUND           = 0.087f;

    /**
     * Offset of the speaker's top edge as a fraction of view height rather than width.
     */
    private static final float RATIO_SPEAKER_TOP            = 0.054f;
    private static final float RATIO_SPEAKER                = 0.193f;
    /**
     * Speaker height as a fraction of the speaker's own width, not the view's: at a view width of
     * 100 px the slot is 19.3 px wide and about 3.2 px tall.
     */
    private static final float RATIO_SPEAKER_HEIGHT         = 0.168f;

    private static final float RATIO_MAIN_BUTTON            = 0.147f;
    /**
     * Button centre y as a fraction of view height.
     */
    private static final float RATIO_MAIN_BUTTON_CENTER     = 0.933f;

    /**
     * Height-to-width ratio; a width of 200 px gives 387 px.
     */
    private static final float RATIO_PHONE_HEIGHT           = 1.935f;

    private Paint   mPaint              = new Paint();
    private RectF   mBounds             = new RectF();
    private RectF   mSpeakerBounds      = new RectF();

    private float   mRoundRadius        = 0f;
    private float   mMainButtonRadius   = 0f;

    private int     mPhoneColor;
    private int     mPhoneComponentColor;

    public PhoneView(Context context) {
        this(context, null);
    }

    public PhoneView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);

        Resources res = getResources();
        mPhoneColor = res.getColor(R.color.phone_color);
        mPhoneComponentColor = res.getColor(R.color.phone_component_color);
    }

    /**
     * Caches every size here so onDraw only reads fields; the speaker rectangle is built at the
     * origin first and then moved into place.
     */
    @Override
    protected void onSizeChanged(int w, int h, int old_w, int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);

        mBounds.set(0, 0, w, h);
        mSpeakerBounds.set(0, 0, RATIO_SPEAKER * w, RATIO_SPEAKER * w * RATIO_SPEAKER_HEIGHT);
        mRoundRadius = w * RATIO_CORNER_ROUND;
        mMainButtonRadius = w * RATIO_MAIN_BUTTON / 2f;

        // Shifting left by half the slot width centres the slot.
        mSpeakerBounds.offset(mBounds.centerX() - mSpeakerBounds.width() / 2, mBounds.height() * RATIO_SPEAKER_TOP);
    }

    /**
     * Width comes from the parent's spec when it is exact; otherwise only the padding is
     * requested. Height then follows the resolved width, so the phone keeps its proportions unless
     * the height spec is exact.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + 0;
        width = resolveSizeAndState(width, widthMeasureSpec, 1);

        int height = getPaddingTop() + getPaddingBottom() + computePhoneHeight(width);
        height = resolveSizeAndState(height, heightMeasureSpec, 0);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setColor(mPhoneColor);
        canvas.drawRoundRect(mBounds, mRoundRadius, mRoundRadius, mPaint);

        mPaint.setColor(mPhoneComponentColor);
        // A corner radius of half the height makes both ends of the slot fully round.
        canvas.drawRoundRect(mSpeakerBounds, mSpeakerBounds.height() / 2f, mSpeakerBounds.height() / 2f, mPaint);
        canvas.drawCircle(mBounds.centerX(), mBounds.height() * RATIO_MAIN_BUTTON_CENTER, mMainButtonRadius, mPaint);
    }

    public static int computePhoneHeight(int width) {
        return (int) (width * RATIO_PHONE_HEIGHT);
    }
}
