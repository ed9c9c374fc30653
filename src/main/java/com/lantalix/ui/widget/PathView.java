/*
 * Draws one vertical segment of a route line, chosen by mType: a plain line, a line with a filled
 * circle and optional icon, a dashed line, a start segment, an end marker, or a line with a small
 * dot. Colors, stroke width, type and circle diameter come from XML attributes in loadAttrs. The
 * constructors run loadAttrs before init so that init can apply those values to the shared Paint.
 * onSizeChanged sets the drawing rect, and onDraw changes the paint's style, color or effect per
 * case and restores them afterwards.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.lantalix.R;

public class PathView extends View {
    /**
     * Values come from the pvType attribute or setType; onDraw draws nothing for any other value.
     */
    public static final int TYPE_LINE = 0;
    public static final int TYPE_LINE_WITH_CIRCLE = 1;
    public static final int TYPE_LINE_DOTTED = 2;
    public static final int TYPE_START = 3;
    public static final int TYPE_END = 4;
    public static final int TYPE_POINT = 5;
    private Paint mPaint;
    private int mType = TYPE_LINE;

    private RectF mBounds = new RectF();
    private int mPathDashGap;
    private int mPathDashLength;
    private int mPathColor;
    private float mPathWidth;
    private float mCircleDiameter;
    private int mPathDashColor;
    private Drawable mIcon;
    private Path mPath;
    private DashPathEffect mDashPathEffect;
    private int mMarginL;

    /**
     * Without attributes, loadAttrs is skipped, so path color, width and circle diameter stay at
     * zero and the type stays TYPE_LINE.
     */
    public PathView(Context context) {
        super(context);
        init();
    }

    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttrs(context, attrs);
        init();
    }

    public PathView(Context context, AttributeSet attrs,
                    int defStyle) {
        super(context, attrs, defStyle);
        loadAttrs(context, attrs);
        init();
    }

    /**
     * Must run after loadAttrs, since the stroke width and color are copied from those fields into
     * the paint here.
     */
    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(mPathWidth);
        mPaint.setColor(mPathColor);
        mPaint.setStyle(Paint.Style.STROKE);

        Resources resources = getResources();

        mPath = new Path();
        mPathDashColor = resources.getColor(R.color.path_view_path_dash_color);
        mPathDashLength = resources.getDimensionPixelSize(R.dimen.path_view_path_dash_length);
        mPathDashGap = resources.getDimensionPixelSize(R.dimen.path_view_path_dash_gap);
        // Intervals are dash length then gap, with phase 0, so the first dash starts right at the
        // top of the line.
        mDashPathEffect = new DashPathEffect(new float[]{mPathDashLength, mPathDashGap}, 0f);

        mMarginL = getResources().getDimensionPixelSize(R.dimen.margin_l);
    }

    private void loadAttrs(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(
                attrs, R.styleable.PathView, 0, 0);
        try {
            Resources resources = getResources();
            // Indices into R.styleable.PathView.
            mPathColor = a.getColor(R.styleable.PathView_pvPathColor,
                    resources.getColor(R.color.path_view_path_color));
            mPathWidth = a.getDimension(R.styleable.PathView_pvPathWidth,
                    resources.getDimensionPixelSize(R.dimen.path_view_path_width));
            mType = a.getInteger(R.styleable.PathView_pvType, TYPE_LINE);
            mCircleDiameter = a.getDimension(R.styleable.PathView_pvCircleDiameter,
                    resources.getDimensionPixelSize(R.dimen.path_view_place_circle_diameter));
        } finally {
            // Recycled in finally so the TypedArray is returned even if a lookup throws.
            a.recycle();
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float paddingW = getPaddingLeft() + getPaddingRight();
        float paddingH = getPaddingTop() + getPaddingBottom();
        // The rect starts at 0,0 and only shrinks by the total padding. For w 100 with 10 padding
        // on each side, it is 80 wide and centerX is 40, measured from the view's left edge.
        mBounds = new RectF(0, 0, w - paddingW, h - paddingH);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The two if chains test disjoint types, so exactly one branch runs for types 0 to 5.
        if (mType == TYPE_LINE) {
            canvas.drawLine(mBounds.centerX(), mBounds.top, mBounds.centerX(), mBounds.bottom, mPaint);

        } else if (mType == TYPE_LINE_WITH_CIRCLE) {
            // Draw line
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(mBounds.centerX(), mBounds.top, mBounds.centerX(), mBounds.bottom, mPaint);

            // Draw a circle
            float radius = mCircleDiameter / 2;
            // A filled circle of half the diameter is drawn over the line's center in the same
            // color.
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(mBounds.centerX(), mBounds.centerY(), radius, mPaint);

            mPaint.setStyle(Paint.Style.STROKE);
            if (mIcon != null) {
                // The icon is 70% of the diameter and centered: a diameter of 40 gives 28 pixels,
                // with left at centerX minus 14.
                int iconSize = (int) (mCircleDiameter * 0.7);
                int left = (int) (mBounds.centerX() - iconSize / 2);
                int top = (int) (mBounds.centerY() - iconSize / 2);
                mIcon.setBounds(left, top, left + iconSize, top + iconSize);
                mIcon.draw(canvas);

            }

        } else if (mType == TYPE_LINE_DOTTED) {
            mPath.reset();
            mPath.moveTo(mBounds.centerX(), mBounds.top);
            mPath.lineTo(mBounds.centerX(), mBounds.bottom);
            // The dash effect and dash color are set on the shared paint only for this draw and
            // reset right after, so the other types keep a solid line in the path color.
            mPaint.setPathEffect(mDashPathEffect);
            mPaint.setColor(mPathDashColor);
            canvas.drawPath(mPath, mPaint);
            mPaint.setPathEffect(null);
            mPaint.setColor(mPathColor);
        }

        if (mType == TYPE_START) {
            mPaint.setStyle(Paint.Style.STROKE);
            // Starts mMarginL below the top, leaving a gap above the first stop.
            canvas.drawLine(mBounds.centerX(), mBounds.top + mMarginL, mBounds.centerX(), mBounds.bottom, mPaint);

        } else if (mType == TYPE_END) {
            // An outline circle of a third of the diameter, so 10 for a diameter of 30. The line
            // runs from the top only to the circle's top edge, and nothing is drawn below it.
            float radius = mCircleDiameter / 3;
            canvas.drawCircle(mBounds.centerX(), mBounds.centerY(), radius, mPaint);
            canvas.drawLine(mBounds.centerX(), mBounds.top, mBounds.centerX(), mBounds.centerY() - radius, mPaint);

        } else if (mType == TYPE_POINT) {
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(mBounds.centerX(), mBounds.top, mBounds.centerX(), mBounds.bottom, mPaint);
            // A dot of a quarter of the diameter; the style goes back to STROKE afterwards because
            // the other branches draw with the paint as left here.
            float radius = mCircleDiameter / 4;
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(mBounds.centerX(), mBounds.centerY(), radius, mPaint);

            mPaint.setStyle(Paint.Style.STROKE);
        }
    }

    public void setType(int type) {
        mType = type;
        invalidate();
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
        invalidate();
    }
}
