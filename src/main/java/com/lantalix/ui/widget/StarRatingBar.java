/*
 * Draws a row of five star icons for a rating using full, half and outline icons, and, if
 * editable, lets a tap set a whole-number rating. Attributes are read before init because init
 * checks the editable flag to decide whether touches reach a gesture detector at all. The measured
 * width depends on the rating when remaining stars are hidden, so setRating and taps request a
 * layout as well as a redraw. A tap's new rating reaches the listener through a posted runnable.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lantalix.R;
import com.lantalix.util.LogUtils;

public class StarRatingBar extends View implements GestureDetector.OnGestureListener {
    
    private static final String TAG = LogUtils.makeLogTag(StarRatingBar.class);
    
    private static final int INVALID_POINTER_ID = -1;
    
    /**
     * Number of icon slots; the width, the outline count and the tap-to-rating mapping all rely on
     * it.
     */
    private static final int MAX_ICON_COUNT = 5;
    
    private Drawable mStarDrawable;
    private Drawable mHalfStarDrawable;
    private Drawable mStarOutlineDrawable;
    
    private OnRatingChangedListener mListener;
    private GestureDetectorCompat mDetector;
    
    private Rect mBounds = new Rect();
    
    private boolean mEditable;
    private boolean mShowRemaining = true;
    
    private float mRating;
    
    private int mIconColor;
    private int mIconSize;
    private int mSpacing;
    
    private int mActivePointerId = INVALID_POINTER_ID;
    
    public StarRatingBar(Context context) {
        super(context);
        loadAttrs(context, null);
        init(context);
    }
    
    public StarRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttrs(context, attrs);
        init(context);
    }

    public StarRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttrs(context, attrs);
        init(context);
    }

    private void loadAttrs(Context context, AttributeSet attrs) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.StarRatingBar, 0, 0);
        try {
            Resources res = getResources();
            mIconColor = a.getColor(R.styleable
                    .StarRatingBar_iconColor, Color.WHITE);
            mIconSize = a.getDimensionPixelSize(R.styleable
                    .StarRatingBar_iconSize, res.getDimensionPixelSize(R.dimen.rating_view_size));
            mSpacing = a.getDimensionPixelSize(R.styleable
                    .StarRatingBar_iconSpacing, res.getDimensionPixelSize(R.dimen.rating_view_spacing));
            mRating = a.getFloat(R.styleable
                    .StarRatingBar_rating, 0.0f);
            mEditable = a.getBoolean(R.styleable
                    .StarRatingBar_editable, false);
            mShowRemaining = a.getBoolean(R.styleable
                    .StarRatingBar_showRemaining, true);
            
            mStarDrawable = res.getDrawable(R.drawable.ic_star_grey600_36dp);
            mHalfStarDrawable = res.getDrawable(R.drawable.ic_star_half_grey600_36dp);
            mStarOutlineDrawable = res.getDrawable(R.drawable.ic_star_outline_grey600_36dp);
            
            // Only a non-white color tints the icons; mutate gives these drawables their own
            // state, so the color filter does not carry over to other users of the same resources.
            if (mIconColor != Color.WHITE) {
                mStarDrawable = mStarDrawable.mutate();
                mHalfStarDrawable = mHalfStarDrawable.mutate();
                mStarOutlineDrawable = mStarOutlineDrawable.mutate();
                mStarDrawable.setColorFilter(mIconColor, PorterDuff.Mode.SRC_ATOP);
                mHalfStarDrawable.setColorFilter(mIconColor, PorterDuff.Mode.SRC_ATOP);
                mStarOutlineDrawable.setColorFilter(mIconColor, PorterDuff.Mode.SRC_ATOP);
            }
        } finally {
            a.recycle();
        }
    }

    private void init(Context context) {
        // Bars that are not editable get no touch listener, so touches fall through to View's
        // default handling.
        if (mEditable) {
            mDetector = new GestureDetectorCompat(context, this);
            setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return mDetector.onTouchEvent(event);
                }
            });
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBounds.set(0, 0, w, h);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        int fullStars = (int) mRating;
        float rest = mRating - fullStars;
        boolean hasHalfStar = false;
        // Fractions above one half round up to a full star and any other non-zero fraction shows a
        // half star: 3.7 draws 4 full and 1 outline, while 3.5 and 3.2 draw 3 full, 1 half and 1
        // outline.
        if (rest > 0.5) {
            fullStars++;
        } else if (rest != 0) {
            hasHalfStar = true;
        }
        // A rating above five makes this negative, and the outline loop then draws nothing.
        int remaining = MAX_ICON_COUNT - fullStars - (hasHalfStar ? 1 : 0);
        
        int left = 0;
        for (int i = 0; i < fullStars; i++) {
            mStarDrawable.setBounds(left, 0, left + mIconSize, mIconSize);
            mStarDrawable.draw(canvas);
            // Each icon moves the next one right by the icon size plus the spacing.
            left = left + mIconSize + mSpacing;
        }
        if (hasHalfStar) {
            mHalfStarDrawable.setBounds(left, 0, left + mIconSize, mIconSize);
            mHalfStarDrawable.draw(canvas);
            left = left + mIconSize + mSpacing;
        }
        if (mShowRemaining) {
            for (int i = 0; i < remaining; i++) {
                mStarOutlineDrawable.setBounds(left, 0, left + mIconSize, mIconSize);
                mStarOutlineDrawable.draw(canvas);
                left = left + mIconSize + mSpacing;
            }
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        // Width is padding plus the icon row, height is padding plus one icon, each reconciled
        // with the parent's spec.
        setMeasuredDimension(
                resolveSizeAndState(getPaddingLeft() + getPaddingRight() + getCustomMinimumWidth(),
                        widthMeasureSpec, 1),
                resolveSizeAndState(mIconSize + getPaddingBottom() + getPaddingTop(),
                        heightMeasureSpec, 0));

    }
    
    /**
     * Repeats the rounding in onDraw so measuring and drawing agree on the outline count.
     */
    private int calculateRemainingCount() {
        int fullStars = (int) mRating;
        float half = mRating - fullStars;
        boolean hasHalfIcon = false;
        if (half > 0.5) {
            fullStars++;
        } else if (half != 0) {
            hasHalfIcon = true;
        }
        return MAX_ICON_COUNT - fullStars - (hasHalfIcon ? 1 : 0);
    }
    
    private void calculateRatingScore(float x, float y) {
        // The width is split into five equal slots and the 1-based slot under the tap becomes the
        // rating; a 500-pixel width gives 100-pixel slots, so x = 250 yields 3.
        final int rating = (int) (x / ((float)mBounds.right / (float) MAX_ICON_COUNT)) + 1;
        float ratingFloat = rating;
        // The listener hears only of a change, after the current touch event is handled; mRating
        // is already updated before the runnable runs.
        if (ratingFloat != mRating && mListener != null) {
            post(new Runnable() {
                
                @Override
                public void run() {
                    mListener.onRatingChanged(rating);
                }
            });
        }
        mRating = ratingFloat;
    }
    
    private int getCustomMinimumWidth() {
        int remaining = calculateRemainingCount();
        // With remaining stars hidden only the drawn icons are counted, yet all four gaps are
        // added; rating 3.5 gives four icons plus four spacings.
        return (!mShowRemaining ? mIconSize * (MAX_ICON_COUNT - remaining) : mIconSize * MAX_ICON_COUNT)
                + mSpacing * (MAX_ICON_COUNT - 1);
    }
    
    public void setRating(float rating) {
        mRating = rating;
        requestLayout();
        invalidate();
    }
    
    public float getRating() {
        return mRating;
    }
    
    public void setOnRatingChangedListener(OnRatingChangedListener l) {
        mListener = l;
    }
    
    public interface OnRatingChangedListener {
        void onRatingChanged(int rating);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        LogUtils.LOGD(TAG, "onDown");
        // Returning true lets the touch listener consume the down event, which the view needs to
        // receive the rest of the gesture and see the tap.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        LogUtils.LOGD(TAG, "onShowPress");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        LogUtils.LOGD(TAG, "onSingleTapUp");
        calculateRatingScore(e.getX(), e.getY());
        // The measured width follows the rating when remaining stars are hidden.
        requestLayout();
        invalidate();
        return true;
    }

    /**
     * Scrolls and flings are consumed without changing the rating.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY) {
        LogUtils.LOGD(TAG, "onScroll");
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        LogUtils.LOGD(TAG, "onLongPress");
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
            float velocityX, float velocityY) {
        LogUtils.LOGD(TAG, "onFling");
        return true;
    }
    
}
