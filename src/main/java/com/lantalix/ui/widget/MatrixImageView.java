/*
 * Shows its drawable through a matrix that starts centered and fitted to the view, and lets the
 * user pinch to zoom, drag to pan once zoomed, and double-tap to switch between fit and a fixed
 * zoom. Two matrices are shared by every handler: mMatrix holds the fit transform computed by
 * updateMatrix, and mCurrentMatrix holds what is on screen. The pinch, scroll and animation code
 * changes mCurrentMatrix. onTouchEvent hands each event to both gesture detectors, whose listeners
 * below edit mCurrentMatrix and push it with setImageMatrix. When a pinch or an animation settles,
 * the registered OnZoomListener is told onFit or onZoom.
 */
package com.lantalix.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.lantalix.util.LogUtils;

public class MatrixImageView extends AppCompatImageView {
    private static final String TAG = MatrixImageView.class.getSimpleName();

    /**
     * Told after a zoom settles: onFit when the scale is at or below the fit scale, onZoom
     * otherwise. onScaleEnd only ever sends onZoom, while the end of an animation can send either.
     */
    public interface OnZoomListener {
        public void onFit();
        public void onZoom();
    }

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 2f;

    /**
     * Fit transform from the drawable's intrinsic size to the view. updateMatrix rebuilds it, and
     * the other code reads it as the baseline whenever a scale is compared or restored.
     */
    private Matrix mMatrix = new Matrix();
    /**
     * Transform currently applied to the image. Gesture handlers and animations write it, then
     * pass it to setImageMatrix.
     */
    private Matrix mCurrentMatrix = new Matrix();

    private RectF mViewport = new RectF();

    private RectF mContentRect = new RectF();
    private RectF mCurrentViewport = new RectF();

    /**
     * Scratch array reused by every getValues call, so each reader copies the entries it needs
     * into locals before the next matrix is read into it.
     */
    private float[] mMatrixValuesBuffer = new float[9];

    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;

    private OnZoomListener mListener;


    public MatrixImageView(Context context) {
        super(context);
        init(context);
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MatrixImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mScaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
        mGestureDetector = new GestureDetector(context, mGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        // The MATRIX scale type makes ImageView draw with the matrix given to setImageMatrix
        // instead of applying its own scaling.
        setScaleType(ImageView.ScaleType.MATRIX);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewport.set(0, 0, w, h);
        // Any size change recomputes the fit and resets mCurrentMatrix to it, so a zoom in effect
        // is lost on resize.
        updateMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A new image likewise starts at the fit transform, discarding the previous zoom and pan.
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    /**
     * Recomputes the fit matrix and resets the current one to it. For example, a 1000x500 drawable
     * in a 500x500 view gives scale 0.5 and a Y offset of 125. This uses getWidth and getHeight,
     * so it is 0x0 if called before layout; onSizeChanged runs it again. The fields are still null
     * when the superclass constructor sets an image from the layout.
     */
    private void updateMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null && mContentRect != null) {
            RectF contentRect = new RectF(0,0,
                    drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mContentRect.set(contentRect);

            RectF viewportRect = new RectF(0, 0, getWidth(), getHeight());
            mViewport.set(viewportRect);
            mCurrentViewport.set(viewportRect);
            mMatrix.setRectToRect(mContentRect, mViewport, Matrix.ScaleToFit.CENTER);
            setImageMatrix(mMatrix);
            mCurrentMatrix.set(mMatrix);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = mScaleGestureDetector.onTouchEvent(event);
        // The gesture detector is called before the ||, so it still runs when the scale detector
        // has already reported handling the event. The view's own handling runs only when neither
        // detector did.
        result = mGestureDetector.onTouchEvent(event) || result;
        return result || super.onTouchEvent(event);
    }

    public void setOnZoomListener(OnZoomListener listener) {
        mListener = listener;
    }

    private ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener =
            new ScaleGestureDetector.OnScaleGestureListener() {
        private PointF viewportFocus = new PointF();
        // A snapshot of the current matrix taken when the pinch begins.
        private Matrix mScaleStartMatrix = new Matrix();
        private float lastSpanX;
        private float lastSpanY;
        // Diagonal finger span at pinch start. onScale divides by it, so the scale is measured
        // from the start of the gesture, not from the previous event.
        private float lastSpan;
        // Focus at pinch start; onScale pans by how far the focus has moved since then.
        private float lastFocusX;
        private float lastFocusY;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float spanX = detector.getCurrentSpanX();
            float spanY = detector.getCurrentSpanY();

            float span = calculateShortestDistance(spanX, spanY);

            // Example: a pinch that begins with spans 120 by 160 (diagonal 200) and now measures
            // 180 by 240 (diagonal 300) gives scale 1.5 over the snapshot.
            float scale = span / lastSpan;
            float tranX = -(lastFocusX - detector.getFocusX());
            float tranY = -(lastFocusY - detector.getFocusY());

            // Rebuilding from the snapshot on each event keeps the steps from compounding. The
            // focus drift is applied first as a pan, then the scale around the current focus, so
            // the point under the fingers stays under them.
            mCurrentMatrix.set(mScaleStartMatrix);
            mCurrentMatrix.postTranslate(tranX, tranY);
            mCurrentMatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
            setImageMatrix(mCurrentMatrix);
            ViewCompat.postInvalidateOnAnimation(MatrixImageView.this);

            lastSpanX = spanX;
            lastSpanY = spanY;
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastSpanX = detector.getCurrentSpanX();
            lastSpanY = detector.getCurrentSpanY();
            lastSpan = calculateShortestDistance(lastSpanX, lastSpanY);
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            // The snapshot is copied from mCurrentMatrix, so a new pinch continues from any
            // earlier zoom or pan.
            mScaleStartMatrix.set(mCurrentMatrix);
            mScaleStartMatrix.getValues(mMatrixValuesBuffer);
            float sx = mMatrixValuesBuffer[Matrix.MSCALE_X];
            float tx = mMatrixValuesBuffer[Matrix.MTRANS_X];
            float ty = mMatrixValuesBuffer[Matrix.MTRANS_Y];
            LogUtils.LOGD(TAG, "onScaleBegin "+ sx + " " + tx + " " +ty);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mCurrentMatrix.getValues(mMatrixValuesBuffer);
            float scale = mMatrixValuesBuffer[Matrix.MSCALE_X];

            // This reads the outer fit matrix, not the snapshot.
            MatrixImageView.this.mMatrix.getValues(mMatrixValuesBuffer);
            float fitScale = mMatrixValuesBuffer[Matrix.MSCALE_X];

            // A pinch that ends at or below the fit scale animates back to fit. A larger result is
            // kept and reported as a zoom.
            if (scale <= fitScale) {
                animateFit();
            } else {
                if (mListener != null)
                    mListener.onZoom();
            }
        }

        // Length of the span vector, so diagonal and straight pinches are both measured.
        private float calculateShortestDistance(float x1, float y1) {
            return (float) Math.sqrt(x1 * x1 + y1 * y1);
        }

        private boolean hitTest(float x, float y, PointF viewportPoint) {
            if (!mContentRect.contains((int) x, (int) y)) {
                return false;
            }

            viewportPoint.set(
                    mCurrentViewport.left
                            + mCurrentViewport.width()
                            * (x - mViewport.left) / mViewport.width(),
                    mCurrentViewport.top
                            + mCurrentViewport.height()
                            * (y - mViewport.bottom) / -mViewport.height());
            return true;
        }

        private void constrainViewport() {
        }
    };

    /**
     * Checks whether the content is shown at the fit scale or smaller.
     */
    public boolean isContentFit() {
        // Only the X scale is compared. Every transform built in this class scales X and Y
        // equally, so the X value stands for both.
        mCurrentMatrix.getValues(mMatrixValuesBuffer);
        float curScale = mMatrixValuesBuffer[Matrix.MSCALE_X];

        mMatrix.getValues(mMatrixValuesBuffer);
        float fitScale = mMatrixValuesBuffer[Matrix.MSCALE_X];
        return curScale <= fitScale;
    }

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            mCurrentMatrix.getValues(mMatrixValuesBuffer);
            float curScale = mMatrixValuesBuffer[Matrix.MSCALE_X];
            float curTranX = mMatrixValuesBuffer[Matrix.MTRANS_X];
            float curTranY = mMatrixValuesBuffer[Matrix.MTRANS_Y];

            mMatrix.getValues(mMatrixValuesBuffer);
            float fitScale = mMatrixValuesBuffer[Matrix.MSCALE_X];

            // MAX_SCALE is an absolute factor on the drawable's intrinsic pixels, not a multiple
            // of the fit scale.
            float newScale = MAX_SCALE;
            // Centers the zoomed content in the view. Example: a 1000x500 drawable in a 500x500
            // view at scale 2 gives a translation of 250 - 1000 = -750 on X and 250 - 500 = -250
            // on Y.
            float newTranX = mViewport.width()/2 - mContentRect.width()*newScale/2;
            float newTranY = mViewport.height()/2 - mContentRect.height()*newScale/2;
            // Toggle: from fit or smaller it zooms in, and from any larger zoom it returns to fit,
            // so a second double tap undoes the first.
            if (curScale <= fitScale) {
                animateZoom(curScale, curTranX, curTranY, newScale, newTranX, newTranY);
            } else {
                animateFit();
            }

            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    /**
     * Gesture listener that pans the zoomed content on scroll.
     */
    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
        @Override public boolean onDown(MotionEvent e) {
            // Ignore touches while a scale gesture is in progress.
            return !mScaleGestureDetector.isInProgress();
        }

        @Override public void onShowPress(MotionEvent e) {}

        @Override public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean entireDragBegan = !mScaleGestureDetector.isInProgress();
            // Panning happens only outside a pinch and while zoomed beyond fit, so fitted content
            // cannot be dragged.
            if (entireDragBegan && !isContentFit()) {
                // GestureDetector reports the distance as the previous position minus the current
                // one, so it is negated to move the content with the finger.
                mCurrentMatrix.postTranslate(-distanceX, -distanceY);
                setImageMatrix(mCurrentMatrix);
                ViewCompat.postInvalidateOnAnimation(MatrixImageView.this);
            }
            return true;
        }

        @Override public void onLongPress(MotionEvent e) {
        }

        @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    /**
     * Animates from the current matrix to the fit matrix. It is used by the pinch end, by the
     * double tap, and by any outside caller that wants to reset the zoom.
     */
    public void animateFit() {
        mCurrentMatrix.getValues(mMatrixValuesBuffer);
        float curScale = mMatrixValuesBuffer[Matrix.MSCALE_X];
        float curTranX = mMatrixValuesBuffer[Matrix.MTRANS_X];
        float curTranY = mMatrixValuesBuffer[Matrix.MTRANS_Y];

        mMatrix.getValues(mMatrixValuesBuffer);
        float fitScale = mMatrixValuesBuffer[Matrix.MSCALE_X];
        float fitTranX = mMatrixValuesBuffer[Matrix.MTRANS_X];
        float fitTranY = mMatrixValuesBuffer[Matrix.MTRANS_Y];

        animateZoom(curScale, curTranX, curTranY, fitScale, fitTranX, fitTranY);
    }

    /**
     * Interpolates scale and both translations separately and linearly over 400 ms. Each frame it
     * rebuilds the matrix from these three values alone.
     */
    private void animateZoom(float curScale, float curTranX, float curTranY, float newScale, float newTranX, float newTranY) {
        ValueAnimator scaleAnimator = ObjectAnimator.ofFloat(curScale, newScale);
        final ValueAnimator tranXAnimator = ObjectAnimator.ofFloat(curTranX, newTranX);
        final ValueAnimator tranYAnimator = ObjectAnimator.ofFloat(curTranY, newTranY);

        // Only the scale animator has an update listener. It reads the two translation animators'
        // current values, which stay in step because the set starts all three together with the
        // same duration.
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // setScale resets the matrix before postTranslate, so the translation is applied
                // in view pixels and is not scaled.
                mCurrentMatrix.setScale( (Float)animation.getAnimatedValue(), (Float)animation.getAnimatedValue());
                mCurrentMatrix.postTranslate((Float)tranXAnimator.getAnimatedValue(), (Float)tranYAnimator.getAnimatedValue());
                setImageMatrix(mCurrentMatrix);
                ViewCompat.postInvalidateOnAnimation(MatrixImageView.this);
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                OnZoomListener listener = mListener;
                if (listener != null) {
                    // The outcome is decided by isContentFit on the final matrix, not by which way
                    // the animation ran.
                    if (isContentFit()) {
                        listener.onFit();
                    } else {
                        listener.onZoom();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.playTogether(scaleAnimator, tranXAnimator, tranYAnimator);
        animatorSet.setDuration(400);
        animatorSet.start();
    }
}
