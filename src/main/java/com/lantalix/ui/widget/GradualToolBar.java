/*
 * A Toolbar that shows a gradient overlay when fully transparent and otherwise its solid color
 * background at a varying alpha. setBackgroundColor must run first: it captures the solid
 * background and loads the gradient, and setBackgroundOpacity then swaps between the two.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

import com.lantalix.R;

public class GradualToolBar extends Toolbar {
    private Drawable mActionBarOverlayBackground;
    private Drawable mActionBarBackground;
    /**
     * The drawable last passed to setBackground, kept to skip swaps that would change nothing.
     */
    private Drawable mCurrentActionBarBackground;

    public GradualToolBar(Context context) {
        super(context);
    }

    public GradualToolBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GradualToolBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        mActionBarBackground = getBackground();
        mActionBarOverlayBackground = getResources()
                .getDrawable(R.drawable.bg_gradient_up_down);
    }

    public void setBackgroundOpacity(float f) {
        // Values above 1 are capped; exactly 0 selects the gradient, and any other value selects
        // the solid background.
        f = Math.min(f, 1);
        if (f == 0) {
            if (mCurrentActionBarBackground == null || mCurrentActionBarBackground != mActionBarOverlayBackground) {
                mCurrentActionBarBackground = mActionBarOverlayBackground;
                setBackground(mActionBarOverlayBackground);
            }
        } else {
            if (mCurrentActionBarBackground == null || mCurrentActionBarBackground != mActionBarBackground) {
                mCurrentActionBarBackground = mActionBarBackground;
                setBackground(mActionBarBackground);
            }

        }
        // Alpha scales 0..1 to 0..255, e.g. 0.5 gives (int) 127.5 = 127.
        if (mActionBarBackground != null) mActionBarBackground.setAlpha((int) (f * 255));
    }
}
