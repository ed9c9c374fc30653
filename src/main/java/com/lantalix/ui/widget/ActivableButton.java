/*
 * A button whose text, text color, compound icon, icon tint and background tint follow its
 * activated state. Each constructor reads the values for both states from XML attributes and then
 * calls init, which reapplies the current state. Every later setActivated call swaps all of them
 * at once. The new icon only replaces a compound drawable that is already set on the button, and
 * it keeps the side that drawable sits on.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.lantalix.R;
import com.lantalix.util.ViewFxUtils;

/**
 * The <code>ActivableButton</code> display a button in two states.
 * Otherwise changing tint.
 *
 */
public class ActivableButton extends AppCompatButton {
    private int mNormalTextColor;
    private int mActivatedTextColor;
    /**
     * Stays -1 when the attribute is absent, and setActivated then uses the default button color.
     * An opaque white, whose int value is also -1, is treated the same way.
     */
    private int mActivatedBackgroundColor;

    private String mNormalText;
    private String mActivatedText;

    /**
     * Shown only in the slot where the button already holds a compound drawable.
     */
    private Drawable mNormalDrawable;
    private Drawable mActivatedDrawable;

    public ActivableButton(Context context) {
        super(context);
        loadAttrs(context, null);
        init();
    }

    public ActivableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttrs(context, attrs);
        init();
    }

    public ActivableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttrs(context, attrs);
        init();
    }

    /**
     * Runs after loadAttrs so the fields are filled before the state is applied to text, colors
     * and icon.
     */
    private void init() {
        setActivated(isActivated());
    }

    /**
     * A button built from code passes null attrs and gets the defaults: null texts and icons,
     * black normal and white activated text.
     */
    private void loadAttrs(Context context, AttributeSet attrs) {
        // Recycling in finally returns the array even if one of the reads throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ActivableButton, 0, 0);
        try {
            mActivatedText = a.getString(R.styleable.ActivableButton_activatedText);
            mActivatedTextColor = a.getColor(R.styleable.ActivableButton_activatedTextColor, -1);
            mActivatedBackgroundColor = a.getColor(R.styleable.ActivableButton_activatedBackground, -1);

            mNormalText = a.getString(R.styleable.ActivableButton_normalText);
            mNormalTextColor = a.getColor(R.styleable.ActivableButton_normalTextColor, Color.BLACK);

            mNormalDrawable = a.getDrawable(R.styleable.ActivableButton_normalIcon);
            mActivatedDrawable = a.getDrawable(R.styleable.ActivableButton_activatedIcon);

        } finally {
            a.recycle();
        }
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        String text = activated ? mActivatedText : mNormalText;
        // A null text leaves the current label, so a state without its own text keeps whatever
        // text the button already had.
        if (text != null) {
            setText(text);
        }

        setTextColor(activated ? mActivatedTextColor : mNormalTextColor);

        Drawable icon = activated ? mActivatedDrawable : mNormalDrawable;

        // If there are already drawables set
        Drawable[] drawables = getCompoundDrawables();
        // dIdx becomes the first non-null slot. With a drawableTop set it is 1 and the icon goes
        // on top; with no compound drawable it stays -1 and no icon is placed.
        int dIdx = -1;
        if (drawables != null) {
            // Find index of drawable. Order: Left, Top, Right, Bottom
            for (int i = 0; i < drawables.length; i++) {
                if (drawables[i] != null) {
                    dIdx = i;
                    break;
                }
            }
        }

        // Update icon
        if (icon != null) {
            // setCompoundDrawables shows nothing for a drawable with empty bounds, so the bounds
            // are set to the icon's intrinsic size.
            int size = icon.getIntrinsicHeight();
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), size);
            if (dIdx == 0)
                this.setCompoundDrawables(icon, null, null, null);
            else if (dIdx == 1)
                this.setCompoundDrawables(null, icon, null, null);
            else if (dIdx == 2)
                this.setCompoundDrawables(null, null, icon, null);
            else if (dIdx == 3)
                this.setCompoundDrawables(null, null, null, icon);
        }

        // Update colors
        drawables = getCompoundDrawables();
        // The drawables are read again so the filter goes on the one now shown. SRC_IN paints its
        // opaque pixels in the state's text color.
        if (dIdx != -1 && drawables[dIdx] != null) {
            drawables[dIdx].setColorFilter(activated ? mActivatedTextColor : mNormalTextColor, PorterDuff.Mode.SRC_IN);
        }

        if (activated && mActivatedBackgroundColor != -1) {
            ViewFxUtils.tint(this, mActivatedBackgroundColor);
        } else {
            ViewFxUtils.tint(this, getResources().getColor(R.color.default_button_color));
        }
    }

}
