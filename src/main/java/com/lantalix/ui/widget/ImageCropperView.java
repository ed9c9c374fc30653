package com.lantalix.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Shows a bitmap that can be zoomed and panned (MatrixImageView) under a square crop frame
 * centred in the view, and gives the part of the bitmap inside the frame.
 */
public class ImageCropperView extends MatrixImageView {

    private final Paint mShadePaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mFrame = new RectF();

    public ImageCropperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Translucent black shade over the area outside the frame.
        mShadePaint.setColor(0x99000000);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        // 2 dp in pixels; for example, density 3 gives 6 px.
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * A null bitmap clears the image.
     */
    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    /**
     * The bounds inside the frame in the bitmap's pixels, clipped to the bitmap; empty without a
     * bitmap.
     */
    public RectF getCroppedBounds() {
        RectF bounds = new RectF();
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return bounds;
        }
        Matrix inverse = new Matrix();
        // The image matrix maps bitmap to view, so its inverse maps the frame from view
        // coordinates to bitmap pixels.
        getImageMatrix().invert(inverse);
        inverse.mapRect(bounds, mFrame);
        // intersect leaves bounds unchanged when there is no overlap, hence the explicit empty.
        if (!bounds.intersect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight())) {
            bounds.setEmpty();
        }
        return bounds;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: w 1080, h 1920 gives side 1080 and a frame from (0, 420) to (1080, 1500).
        float side = Math.min(w, h);
        mFrame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Shade outside the frame, then the frame's outline.
        canvas.drawRect(0, 0, w, mFrame.top, mShadePaint);
        canvas.drawRect(0, mFrame.bottom, w, h, mShadePaint);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mShadePaint);
        canvas.drawRect(mFrame.right, mFrame.top, w, mFrame.bottom, mShadePaint);
        canvas.drawRect(mFrame, mFramePaint);
    }
}
