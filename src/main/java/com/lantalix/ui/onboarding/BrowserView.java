/*
 * Draws a mock browser window: an ImageView that center-crops a static map image with a flat grey
 * toolbar strip painted over its top. onMeasure makes the height a fixed fraction of the width.
 * onSizeChanged then derives the toolbar height and corner radius from the width and rebuilds the
 * rounded outline path. Only when the size differs from the cached bitmap does it create a new one
 * and ask ImageLoader for a map at exactly w by h pixels. Every dimension is a fraction of the
 * width, so proportions stay fixed as the width changes.
 */
package com.lantalix.ui.onboarding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lantalix.graph.Settings;
import com.lantalix.util.ImageLoader;

public class BrowserView extends ImageView {

    /**
     * Height-to-width ratio; a 1000 px wide view asks for 728 px plus padding.
     */
    private static final float RATIO_HEIGHT = 0.728f;

    private static final int COLOR_COMPONENT = Color.rgb(206, 207, 213);
    private static final int COLOR_BG = Color.rgb(206, 0, 213);

    /**
     * The toolbar, corner and button ratios are all fractions of the view width; at 1000 px the
     * toolbar is 42 px tall and corners get a 20 px radius.
     */
    private static final float RATIO_TOOLBAR_HEIGHT = 0.042f;
    private static final float RATIO_CORNER_ROUND = 0.02f;
    private static final float RATIO_BUTTON_MARGIN = 0.01f;
    private static final float RATIO_BUTTON_WIDTH = 0.01f;

    private float mToolbarHeight;

    private float mRoundRadius;

    private float mButtonMargin;

    private float mBorderWidth;

    private float mComponentBorderWidth;

    /**
     * Draw filter with no flag bits to clear or set, applied to the canvas that makeSrc draws on.
     */
    final DrawFilter mFilter;
   
    /**
     * Shared paint; makeSrc and onDraw each set style and colour before drawing, so neither
     * depends on what the other left behind.
     */
    private Paint mPaint = new Paint();
    private RectF mBounds = new RectF();
    private RectF mInnerBounds = new RectF();

    private Path mOutline = new Path();
    private Path mBasePath = new Path();
    
    private Xfermode mMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    
    private Picture mMapPicture;
    /**
     * Cached bitmap sized to the view; onSizeChanged compares its dimensions to decide whether to
     * rebuild it and request a new map.
     */
    private Bitmap mBitmapSrc;

    public BrowserView(Context context) {
        this(context, null);
    }

    public BrowserView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrowserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mFilter = new PaintFlagsDrawFilter(0, 0);
        
        init(context);
    }

    private void init(Context context) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(false);
        
        // Center-crop fills the whole view with the loaded image and cuts off any overflow instead
        // of letterboxing.
        setScaleType(ScaleType.CENTER_CROP);
    }

    public static RectF computeContentRect(int width) {
        RectF contentRect = new RectF();
        return contentRect;
    }

    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // mBounds must be set before makeSrc runs below, because makeSrc reads its width for the
        // toolbar strip.
        mBounds.set(0, 0, w, h);
        mToolbarHeight = w * RATIO_TOOLBAR_HEIGHT;
 
        mRoundRadius = w * RATIO_CORNER_ROUND;
        
        // Rounded rectangle traced clockwise from the top edge, each corner a quadratic curve with
        // the view corner as control point; reset first so repeated size changes do not append to
        // the old outline.
        mOutline.reset();
            
        mOutline.moveTo(mRoundRadius, 0);
        mOutline.lineTo(w - mRoundRadius, 0);
        mOutline.quadTo(w, 0, w, mRoundRadius);
        mOutline.lineTo(w, h - mRoundRadius);
        mOutline.quadTo(w, h, w - mRoundRadius, h);
        mOutline.lineTo(mRoundRadius, h);
        mOutline.quadTo(0, h, 0, h - mRoundRadius);
        mOutline.lineTo(0, mRoundRadius);
        mOutline.quadTo(0, 0, mRoundRadius, 0);
        
        mOutline.close();       
        
        mBasePath.reset();
        
        // Rebuilds only when the size actually changes, so a layout pass at the same size neither
        // allocates a bitmap nor issues another map request.
        if (mBitmapSrc == null || mBitmapSrc.getWidth() != w || mBitmapSrc.getHeight() != h) {
            mBitmapSrc = makeSrc(w, h);
            // Builds a static map request sized to the view in pixels with a fixed marker list,
            // passing this view to ImageLoader.
            ImageLoader.load(String.format(
                    Settings.GOOGLE_APIS + "/maps/api/staticmap?"
                            + "size=%dx%d"
                            + "&markers=|51.501,-0.125|51.507,-0.166|51.504,-0.076|51.484,-0.604|51.386,-2.362|51.381,-2.360|51.179,-1.826", w, h),
                    this);
        }
    }
    

    /**
     * Fills a full-size ARGB bitmap with the background colour, then the toolbar strip across the
     * top, using the toolbar height and mBounds width computed just before it in onSizeChanged.
     */
    private Bitmap makeSrc(int w, int h) {
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.setDrawFilter(mFilter);
        
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(COLOR_BG);
        
        c.drawRect(0, 0, w, h, mPaint);
        
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(COLOR_COMPONENT);
        
        c.drawRect(0, 0, mBounds.width(), mToolbarHeight, mPaint);
        
        return bm;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred width is padding alone, so the width comes from the parent's measure spec and
        // the height is derived from that resolved width.
        int preferredWidth = 0;
        preferredWidth += getPaddingLeft() + getPaddingRight();

        int resolvedWidth = resolveSizeAndState(preferredWidth, widthMeasureSpec, 1);
        int minHeight = computeMinHeight(resolvedWidth) + getPaddingBottom() + getPaddingTop();
        int resolvedHeight = resolveSizeAndState(minHeight, heightMeasureSpec, 0);

        setMeasuredDimension(resolvedWidth, resolvedHeight);
    }

    /**
     * The cast truncates toward zero, so a width of 1001 gives 728.
     */
    public static int computeMinHeight(int width) {
        return (int) (width * RATIO_HEIGHT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Paints the toolbar strip after super.onDraw so it covers the top of the image.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(COLOR_COMPONENT);
        
        canvas.drawRect(0, 0, mBounds.width(), mToolbarHeight, mPaint);
    }

}
