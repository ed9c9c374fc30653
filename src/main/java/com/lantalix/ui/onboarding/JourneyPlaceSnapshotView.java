/*
 * Draws a placeholder place entry: a filled circle marker with a vertical line down to the bottom,
 * the place name or a translucent bar in its place, rounded description bars, and a grid of
 * coloured rounded squares three to a row. calculateParams turns the width into every margin, bar
 * and photo size. onMeasure runs it to compute a minimum height from the description lines and
 * photo rows, and onSizeChanged reruns it with the final size for onDraw. init picks photo colours
 * at random for each view, and setPhotoCount reruns init.
 */
package com.lantalix.ui.onboarding;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.lantalix.R;

import java.util.Random;

public class JourneyPlaceSnapshotView extends View {

    private static final float RATIO_DESCRIPTION = 0.04f;
    private static final float RATIO_TEXT_SIZE = 0.07f;
    private static final float RATIO_MARGIN = 0.03f;
    private static final float RATIO_PHOTO_GAP = 0.01f;
    private static final float RATIO_PLACE_INDICATOR_WIDTH = 0.08f;
    private static final float RATIO_PLACE_LINE_WIDTH = 0.012f;

    /**
     * Column count of the photo grid; onDraw uses the same 3 in its index arithmetic, so the two
     * must change together.
     */
    private static final int NUMBER_OF_PHOTOS_PER_ROW = 3;
    
    private float mMargin;
   
    private Paint mPaint = new Paint();
    private RectF mBounds = new RectF();
    
    private int mPathColor;
    /**
     * Alpha 204 and 51 of 255 make the title about 80% and the description bars about 20% opaque
     * black.
     */
    private int mPlaceNameColor = Color.argb(204, 0, 0, 0);
    private int mDescriptionColor = Color.argb(51, 0, 0, 0);
    
    private float mPlaceIndicatorWidth;
    private float mPlaceLineWidth;
    
    private float mTitleHeight;
    private float mDescriptionHeight;
    
    private float mPhotoGap;
    private float mPhotoWidth;

    private String mPlaceName;
    
    /**
     * Number of description bars; the last one is drawn shorter.
     */
    private int mDescriptionLines = 3;
    private int mPhotoCount = 5;
    
    private int mMinHeight;
    
    /**
     * Palette the random photo colours are drawn from; repeats are allowed.
     */
    private static final int[] PHOTO_COLORS = {
        Color.argb(255, 32, 149, 122),
        Color.argb(255, 114, 201, 217),
        Color.argb(255, 101, 137, 24),
        Color.argb(255, 63, 186, 142),
        Color.argb(255, 232, 166, 28),
        Color.argb(255, 219, 0, 91)
    };
    
    private static final int[] PHOTO_FILES = {
        R.raw.noun_14168_cc,
        R.raw.noun_16516_cc,
        R.raw.noun_21979_cc,
        R.raw.noun_26224_cc,
        R.raw.noun_31236_cc,
        R.raw.noun_53428_cc,
        R.raw.noun_5856_cc
    };
    
    private PictureDrawable[] mPictures;
    /**
     * One colour per photo, sized to mPhotoCount whenever init runs.
     */
    private int[] mPhotoColors;

    public JourneyPlaceSnapshotView(Context context) {
        this(context, null);
    }

    public JourneyPlaceSnapshotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JourneyPlaceSnapshotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        Resources resources = getResources();

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        
        mPathColor = resources.getColor(R.color.main_color);
        
        // Arrays are reallocated to the current count, which is why setPhotoCount calls init
        // again; each call rerolls every colour.
        mPhotoColors = new int[mPhotoCount];
        mPictures = new PictureDrawable[mPhotoCount];
            
        Random random = new Random();

        for (int i = 0; i < mPhotoCount; i++) {
            mPhotoColors[i] = PHOTO_COLORS[random.nextInt(PHOTO_COLORS.length)];
        }
    }
    
    public void setPlaceName(String placeName) {
        mPlaceName = placeName;
    }
    
    public void setPhotoCount(int photoCount) {
        mPhotoCount = photoCount;
        // requestLayout is needed because the number of photo rows changes the minimum height.
        init(getContext());
        requestLayout();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Text size must be set before calculateParams measures the sample title.
        mPaint.setTextSize(RATIO_TEXT_SIZE * w);
        
        calculateParams(w, h);
    }
    
    private void calculateParams(int w, int h) {
        mMargin = RATIO_MARGIN * w;
        
        mPlaceIndicatorWidth = RATIO_PLACE_INDICATOR_WIDTH * w;
        mPlaceLineWidth = RATIO_PLACE_LINE_WIDTH * w;
        
        mBounds.set(0, 0, w, h);
        
        Rect rect = new Rect();
        // Title height comes from a fixed sample word rather than the place name, so the row
        // layout does not vary with the name's glyphs.
        mPaint.getTextBounds("London", 0, "London".length(), rect);
        mTitleHeight = rect.height();
        
        mDescriptionHeight =  RATIO_DESCRIPTION * w;
        
        mPhotoGap = RATIO_PHOTO_GAP * w;
        // Three photos and two gaps fill the width left after the indicator and three margins
        // (left, beside the indicator, right); at 1000 px: (1000 - 80 - 90 - 20) / 3 = 270 px.
        mPhotoWidth = (w - mPlaceIndicatorWidth - 3 * mMargin - 2 * mPhotoGap) / NUMBER_OF_PHOTOS_PER_ROW;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferredWidth = 0;
        preferredWidth += getPaddingLeft() + getPaddingRight();

        int resolvedWidth = resolveSizeAndState(preferredWidth, widthMeasureSpec, 1);
        
        // The first pass fills in sizes for calculateMinHeight, and the second stores that height
        // in mBounds; onSizeChanged later recomputes everything with the final size.
        calculateParams(resolvedWidth, 0);
        calculateMinHeight();
        calculateParams(resolvedWidth, mMinHeight);
        
        int minHeight = mMinHeight + getPaddingBottom() + getPaddingTop();
        int resolvedHeight = resolveSizeAndState(minHeight, heightMeasureSpec, 0);

        setMeasuredDimension(resolvedWidth, resolvedHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setColor(mPathColor);
        
        // Indicator circle sits one margin in from the top-left corner; at 1000 px its center is
        // at 70, 70 with radius 40.
        canvas.drawCircle(mMargin + mPlaceIndicatorWidth / 2, mMargin + mPlaceIndicatorWidth / 2, mPlaceIndicatorWidth / 2, mPaint);
        
        // Line starts one margin below the circle (y 140 at 1000 px) and runs to the view's bottom
        // edge, so it meets the next entry when views are stacked.
        RectF lineRect = new RectF(
                mMargin + mPlaceIndicatorWidth / 2 - mPlaceLineWidth / 2, 
                2 * mMargin + mPlaceIndicatorWidth, 
                mMargin + mPlaceIndicatorWidth / 2 + mPlaceLineWidth / 2, 
                mBounds.height());
        
        canvas.drawRect(lineRect, mPaint);
        
        mPaint.setColor(mPlaceNameColor);
        
        float left = 2 * mMargin + mPlaceIndicatorWidth;
        float right = mBounds.width() - mMargin;
        // Title row is vertically centred on the indicator circle.
        float top = mMargin + mPlaceIndicatorWidth / 2 - mTitleHeight / 2;
        float bottom = mMargin + mPlaceIndicatorWidth / 2 + mTitleHeight / 2;
        
        // Without a name, a rounded bar reaching 60% of the right edge stands in for the text.
        if (TextUtils.isEmpty(mPlaceName)) {
            RectF rect = new RectF(
                    left, 
                    top, 
                    0.6f * right, 
                    bottom);
            
            canvas.drawRoundRect(rect, mTitleHeight / 2, mTitleHeight / 2, mPaint);
        } else {
            // Baseline at the title row's bottom.
            canvas.drawText(mPlaceName, left, top + mTitleHeight, mPaint);
        }
        
        mPaint.setColor(mDescriptionColor);
        
        left = 2 * mMargin + mPlaceIndicatorWidth;
        right = mBounds.width() - mMargin;
        // Description bars start one margin below the title row; each later bar sits one bar
        // height plus one margin lower.
        float currentTop = top = bottom + mMargin;
        bottom = top + mDescriptionHeight;
        
        for (int i = 0; i < mDescriptionLines; i++) {
            top = i * (mDescriptionHeight + mMargin) + currentTop;
            bottom = top + mDescriptionHeight;
            
            // Every bar spans to the right margin except the last, which is cut to 70% of it.
            RectF rect = new RectF(
                    left,
                    top,
                    i < mDescriptionLines - 1 ? right : 0.7f * right,
                    bottom);
            
            canvas.drawRoundRect(rect, mDescriptionHeight / 2, mDescriptionHeight / 2, mPaint);
        }
        
        // After the loop top holds the last bar's top, so the grid starts one bar height plus one
        // margin below it.
        currentTop = top + (mDescriptionHeight + mMargin);
        
        for (int i = 0; i < mPhotoCount; i++) {
            // Modulo keeps the index inside the colour array.
            mPaint.setColor(mPhotoColors[i % mPhotoColors.length]);
            
            // i % 3 picks the column and i / 3 the row; index 4 lands in column 1 of row 1.
            float photoLeft = left + i % 3 * (mPhotoWidth + mPhotoGap);
            right = photoLeft + mPhotoWidth;
            top = currentTop + i / 3 * (mPhotoWidth + mPhotoGap);
            bottom = top + mPhotoWidth;
            
            RectF rect = new RectF(
                    photoLeft, 
                    top,
                    right,
                    bottom);
            
            canvas.drawRoundRect(rect, mDescriptionHeight / 2, mDescriptionHeight / 2, mPaint);
        }
    }
    
    /**
     * Sums the stacked parts: top margin, half the indicator and half a bar for the title row, a
     * margin, each description bar with its margin, then the photo rows with gaps between them and
     * a closing margin. At 1000 px with 3 lines and 5 photos: 30 + 40 + 20 + 30 + 210 = 330, then
     * two rows add 540 + 10 + 30, giving 910.
     */
    private void calculateMinHeight() {
        mMinHeight = (int) 
                (mMargin + // top margin
                mPlaceIndicatorWidth / 2 + 
                mDescriptionHeight / 2 + 
                mMargin + // between title and description
                (mDescriptionHeight + mMargin) * mDescriptionLines);
        
        // Ceiling division: 5 photos give 2 rows, 6 give 2, and 3 give 1.
        int rows = mPhotoCount / NUMBER_OF_PHOTOS_PER_ROW + (mPhotoCount % NUMBER_OF_PHOTOS_PER_ROW > 0 ? 1 : 0); 
                
        mMinHeight = (int) (mMinHeight + (rows * mPhotoWidth + 
                (rows - 1) * mPhotoGap + 
                mMargin)); // For after photos
    }

}
