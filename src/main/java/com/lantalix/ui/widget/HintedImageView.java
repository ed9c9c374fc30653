package com.lantalix.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * A {@link android.widget.ImageView} such that, if it's long-clicked
 * and has a non-empty content description, a toast with that content
 * description pops up immediately below it.
 */
public class HintedImageView extends ImageView {
    /**
     * The listener set by outside code. It runs after the hint and cannot suppress it.
     */
    private View.OnLongClickListener mExternalOnLongClickListener;
    private View.OnLongClickListener mInternalOnLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            showHint();
            if (mExternalOnLongClickListener != null) {
                mExternalOnLongClickListener.onLongClick(v);
            }
            // Always consumes the long click, whatever the outside listener returns.
            return true;
        }
    };

    /**
     * Class constructor taking only a context. Use this constructor to create
     * {@link android.widget.ImageView} objects from your own code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public HintedImageView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOnLongClickListener(mInternalOnLongClickListener);
    }

    /**
     * Class constructor taking a context and an attribute set. This constructor
     * is used by the layout engine to construct a {@link android.widget.ImageView}
     * from a set of XML attributes.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   An attribute set which can contain attributes from
     *                {@link android.widget.ImageView} as well as attributes inherited
     *                from {@link android.view.View}.
     */
    public HintedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Perform inflation from XML and apply a style attribute to the view as a default
     * for individual attributes.
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    An attribute set which can contain attributes from
     *                 {@link android.widget.ImageView} as well as attributes inherited
     *                 from {@link android.view.View}.
     * @param defStyle The default style to apply to this view.
     *                 This may either be 0 or a resource identifier.
     */
    public HintedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        // Only the internal listener reaches the View. Any other listener is stored and chained,
        // so the hint cannot be replaced.
        if (listener == mInternalOnLongClickListener) {
            super.setOnLongClickListener(listener);
        } else {
            mExternalOnLongClickListener = listener;
        }
    }

    private void showHint() {
        CharSequence description = getContentDescription();
        String hint = description == null ? null : description.toString();
        if (!TextUtils.isEmpty(hint)) {
            int[] outLocation = new int[2];
            this.getLocationInWindow(outLocation);
            Toast toast = Toast.makeText(this.getContext(), hint, Toast.LENGTH_SHORT);
            // Centers the toast roughly by assuming 12 px per character, e.g. a 10-character hint
            // shifts it left 60 px. Its top is placed at the window y plus the view height, just
            // below the view.
            toast.setGravity(Gravity.TOP | Gravity.LEFT, outLocation[0] - hint.length()
                    / 2 * 12, outLocation[1] + this.getHeight());
            toast.show();
        }
    }
}
