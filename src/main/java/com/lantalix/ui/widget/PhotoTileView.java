/*
 * Image tile for a photo that can overlay a cloud status icon near its bottom-right corner and,
 * when selected, a tinted cover with a centered check mark. The icon bitmaps, background color and
 * fill paint are static, loaded by init on first construction and shared by every tile.
 * onSizeChanged places the check mark and cloud icon from the view size and bitmap sizes. onDraw
 * then draws them over the image ImageView has already drawn, and setCloudType picks the icon,
 * with null meaning none.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lantalix.R;

public class PhotoTileView extends ImageView {

    public enum CloudType {
        Off, Queue, Upload, Done
    }

    /**
     * -1 marks the color as not yet loaded.
     */
    private static int sBackgroundColor = -1;
    private static Bitmap sBmpChecked;
    private static Bitmap sBmpCloudQueue;
    private static Bitmap sBmpCloudOff;
    private static Bitmap sBmpCloudDone;
    private RectF mBounds = new RectF();
    /**
     * Static and shared by all tiles; each new tile sets its color and style again in init.
     */
    private static Paint sPaint = new Paint();
    private RectF mBoundsCheckedImage = new RectF();
    private RectF mBoundsSyncableImage = new RectF();
    private CloudType mCloudType = null;

    public PhotoTileView(Context context) {
        super(context);
        init();
    }

    public PhotoTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoTileView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Resources res = getResources();
        if (sBmpChecked == null) {
            sBmpChecked = BitmapFactory.decodeResource(res, R.drawable.ic_action_accept);
        }

        if (sBmpCloudQueue == null) {
            sBmpCloudQueue = BitmapFactory.decodeResource(res, R.drawable.ic_cloud_white_24dp);
        }

        if (sBmpCloudOff == null) {
            sBmpCloudOff = BitmapFactory.decodeResource(res, R.drawable.ic_cloud_off_white_24dp);
        }

        if (sBmpCloudDone == null) {
            sBmpCloudDone = BitmapFactory.decodeResource(res, R.drawable.ic_cloud_done_white_24dp);
        }


        if (sBackgroundColor == -1) {
            sBackgroundColor = res.getColor(R.color.icon_disabled);
        }

        sPaint.setColor(res.getColor(R.color.photo_selected_bg_color));
        sPaint.setStyle(Paint.Style.FILL);

        setBackgroundColor(sBackgroundColor);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBounds.set(0, 0, w, h);

        // Set positions of checked mark.
        mBoundsCheckedImage.set(0, 0, sBmpChecked.getWidth(), sBmpChecked.getHeight());
        // Centers the check mark: for w 200 and a 48-pixel bitmap, the left edge is 100 minus 24,
        // which is 76.
        mBoundsCheckedImage.offset(w / 2 - sBmpChecked.getWidth() / 2, h / 2 - sBmpChecked.getHeight() / 2);

        // Set positions of the queue icon.
        mBoundsSyncableImage.set(
                w - sBmpCloudQueue.getWidth() - 0.3f * sBmpCloudQueue.getWidth(),
                h - sBmpCloudQueue.getHeight(), 0, 0);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw syncable mark.
        if (mCloudType == CloudType.Queue) {
            // Only the left and top of mBoundsSyncableImage are used. For w 200 and a 48-pixel
            // icon, left is 200 minus 48 minus 14.4, which is 137.6, and top is h minus 48, so the
            // icon sits on the bottom edge.
            canvas.drawBitmap(sBmpCloudQueue, mBoundsSyncableImage.left, mBoundsSyncableImage.top, null);
        } else if (mCloudType == CloudType.Off) {
            canvas.drawBitmap(sBmpCloudOff, mBoundsSyncableImage.left, mBoundsSyncableImage.top, null);
        } else if (mCloudType == CloudType.Done) {
            canvas.drawBitmap(sBmpCloudDone, mBoundsSyncableImage.left, mBoundsSyncableImage.top, null);
        }

        // Drawn after the cloud icon, so the fill covers the whole tile including that icon, and
        // the check mark goes on top.
        if (isSelected()) {
            canvas.drawRect(mBounds, sPaint);
            canvas.drawBitmap(sBmpChecked, mBoundsCheckedImage.left, mBoundsCheckedImage.top, null);
        }
    }

    public void setCloudType(CloudType type) {
        mCloudType = type;
        invalidate();
    }

}
