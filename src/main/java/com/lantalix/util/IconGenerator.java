/*
 * Each makeIcon call measures the shortened label, sizes a bitmap to fit it, then paints bubble,
 * pointer and text in that order, so the text lands on top. Colours and text size are fixed once
 * in the constructor.
 */
package com.lantalix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import com.lantalix.R;

/**
 * Draws map marker labels: the text in a rounded bubble with a pointer at the bottom centre. The
 * anchor (getAnchorU, getAnchorV) is the pointer's tip, so the tip sits on the marker's position.
 */
public class IconGenerator {

    private static final float TEXT_SIZE_SP = 14;
    private static final float PADDING_DP = 8;
    private static final float CORNER_DP = 4;
    private static final float POINTER_DP = 6;
    private static final float MAX_TEXT_WIDTH_DP = 200;

    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public IconGenerator(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        // scaledDensity makes the text follow the user's font scale, while padding and shapes use
        // plain density.
        mTextPaint.setTextSize(TEXT_SIZE_SP * context.getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setColor(context.getResources().getColor(R.color.text_white));
        mBubblePaint.setColor(context.getResources().getColor(R.color.main_color));
    }

    /**
     * Long labels are cut with an ellipsis.
     */
    public Bitmap makeIcon(CharSequence text) {
        float padding = PADDING_DP * mDensity;
        float pointer = POINTER_DP * mDensity;
        float corner = CORNER_DP * mDensity;

        // Labels wider than 200 dp, in pixels, end in an ellipsis; shorter ones come back whole.
        String label = TextUtils.ellipsize(text, mTextPaint, MAX_TEXT_WIDTH_DP * mDensity,
                TextUtils.TruncateAt.END).toString();
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        // Ascent is negative, so, for example, ascent -15 and descent 4 give a 19 px line.
        float textHeight = metrics.descent - metrics.ascent;
        int width = (int) Math.ceil(mTextPaint.measureText(label) + 2 * padding);
        float bubbleHeight = textHeight + 2 * padding;
        // At density 2 with a 19 px line, the bubble is 19 + 32 = 51 px and the bitmap ceil(51 +
        // 12) = 63 px.
        int height = (int) Math.ceil(bubbleHeight + pointer);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRoundRect(new RectF(0, 0, width, bubbleHeight), corner, corner, mBubblePaint);

        Path path = new Path();
        // The triangle's base lies on the bubble's bottom edge; its tip is the bitmap's bottom
        // centre, the point the anchor getters give.
        path.moveTo(width / 2f - pointer, bubbleHeight);
        path.lineTo(width / 2f + pointer, bubbleHeight);
        path.lineTo(width / 2f, height);
        path.close();
        canvas.drawPath(path, mBubblePaint);

        // drawText takes a baseline, so subtracting the ascent puts the text's top at the padding.
        canvas.drawText(label, padding, padding - metrics.ascent, mTextPaint);
        return bitmap;
    }

    public float getAnchorU() {
        return 0.5f;
    }

    public float getAnchorV() {
        return 1f;
    }
}
