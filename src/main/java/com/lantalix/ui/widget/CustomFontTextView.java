/*
 * TextView that loads its typeface from the asset file fonts/<fontName>, named by a custom
 * attribute, while keeping the textStyle given in XML.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.lantalix.R;

public class CustomFontTextView extends TextView {

    private static String TAG = "CustomFontTextView";

    /**
     * Built from code, it reads no attributes and keeps the default typeface.
     */
    public CustomFontTextView(Context context) {
        super(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttrs(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttrs(context, attrs);
    }

    private void loadAttrs(Context context, AttributeSet attrs) {
        // In the layout editor preview, asset loading is skipped.
        if (isInEditMode()) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        // textStyle is read alone through a one-element array, so index 0 holds its value, for
        // example bold.
        TypedArray b = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textStyle});
        int tStyle;
        String fontName;
        fontName = a.getString(R.styleable.CustomFontTextView_fontName);
        tStyle = b.getInt(0, Typeface.NORMAL);
        a.recycle();
        b.recycle();
        Typeface customFont = null;
        try {
            if (!TextUtils.isEmpty(fontName)) {
                customFont = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
        }
        // When the name is empty or loading throws, customFont is null, and setTypeface applies
        // the style to the default family.
        setTypeface(customFont, tStyle);
    }

}
