/*
 * Draws the image's bitmap with rounded corners, inset inside a filled circle of the border color,
 * so the circle shows as a ring around the picture. Attributes set the corner fraction, border
 * width and color, and init then builds the paint from that color, so loadAttrs must run first.
 * onSizeChanged records the bounds that onDraw scales and centres against.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lantalix.R;

/**
 * A simple subclass of {@link android.widget.ImageView} that rounds its view
 * corners to a configurable degree.
 */
public class RoundImageView extends ImageView {

    /**
     * Used for the border circle and the rounded bitmap; onDraw gives it a bitmap shader for the
     * image and clears it afterwards, so the next frame's circle is drawn in the plain border
     * color.
     */
    private Paint mPaint;
    
    private float mRoundRadius = 0.0f;
    /**
     * Corner radius as a share of the bitmap's shorter side; 0 makes onDraw fall back to
     * ImageView, and 0.5 on a square bitmap gives a full circle.
     */
    private float mRoundRadiusFraction = 0.0f;
    
    private Rect mBounds = new Rect();
    private int mBorderWidth = 0;
    /**
     * -1 is opaque white as an ARGB int.
     */
    private int mBorderColor = -1;
    
    
    public RoundImageView(Context context) {
        // No attributes are read here, so the fraction stays 0 and the view draws like a plain
        // ImageView until setRoundRadiusFraction is called.
        super(context);
        init();
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttrs(context, attrs);
        init();
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttrs(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(mBorderColor);
    }

    private void loadAttrs(Context context, AttributeSet attrs) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.RoundImageView, 0, 0);
        try {
            // The radius fraction is read as a fraction of base 1, so a value of "50%" yields 0.5.
            mRoundRadiusFraction = a.getFraction(R.styleable.RoundImageView_rivRadiusFraction, 1, 1, 0.0f);
            mBorderWidth = a.getDimensionPixelSize(R.styleable.RoundImageView_rivStrokeWidth, 0);
            mBorderColor = a.getColor(R.styleable.RoundImageView_rivBorderColor, -1);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBounds.set(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Drawable drawable = getDrawable();
        // Only a bitmap can be rounded; any other drawable (a color, a vector) is drawn as is.
        if (drawable != null && !(drawable instanceof BitmapDrawable)) {
            super.onDraw(canvas);
            return;
        }
        BitmapDrawable bmp = (BitmapDrawable) drawable;
        if (bmp == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        final Bitmap b = bmp.getBitmap();
        if (b == null) {
            return;
        }
        
        if (mRoundRadiusFraction == 0.0f) {
            super.onDraw(canvas);
            return;
        }
        // The radius is half the view width, so the ring follows the width even on a view that is
        // not square.
        canvas.drawCircle(mBounds.centerX(), mBounds.centerY(),
                mBounds.centerX(), mPaint);

        canvas.save();
        // Scales x and y independently about the view centre to the view size less one border on
        // each side; a 100x100 view with border 4 and a 200x200 bitmap gives 0.46.
        canvas.scale(((float) mBounds.width() - (2 * mBorderWidth)) / b.getWidth(),
                ((float) mBounds.height() - (2 * mBorderWidth)) / b.getHeight(),
                mBounds.centerX(), mBounds.centerY());
        // Centres the bitmap in pre-scale coordinates; in the example it starts at (-50,-50) and
        // after scaling covers 4 to 96, leaving the 4-pixel ring.
        canvas.translate(mBounds.centerX() - b.getWidth() / 2,
                mBounds.centerY() - b.getHeight() / 2);

        final Shader shader = new BitmapShader(b,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setShader(shader);

        RectF r = new RectF(0, 0, b.getWidth(), b.getHeight());
        // Measured in bitmap pixels, so the canvas scale applies to it too: fraction 0.5 on the
        // 200-pixel bitmap gives 100, a full circle.
        mRoundRadius = mRoundRadiusFraction * Math.min(b.getWidth(), b.getHeight());
        canvas.drawRoundRect(r, mRoundRadius, mRoundRadius, mPaint);

        canvas.restore();
        
        mPaint.setShader(null);
    }
    
    public void setRoundRadius(float radius) {
        mRoundRadius = radius;
        invalidate();
    }
    
    public void setRoundRadiusFraction(float fraction) {
        mRoundRadiusFraction = fraction;
        invalidate();
    }
    
    public void setBorderWidth(int width) {
        mBorderWidth = width;
        invalidate();
    }
    
}
