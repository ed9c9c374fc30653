/*
 * A vertical layout that wraps a seek bar with two labels, one for the current progress and one
 * for the maximum. Both are drawn through an optional formatter, or as plain integers without one.
 * The seek bar's change listener refreshes the current label and setMax refreshes the max label.
 * setFormatter redraws both, so a formatter set late still applies.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantalix.R;

public class FormattedSeekBar extends LinearLayout {
    private TextView mTextViewMaxValue;
    private TextView mTextViewCurrentValue;
    private AppCompatSeekBar mSeekBar;
    /**
     * Null means both labels show the raw integer.
     */
    private SeekBarFormatter mFormatter;

    public interface SeekBarFormatter {
        String getString(int value);
    }

    public FormattedSeekBar(Context context) {
        super(context);
        init(context);
    }

    public FormattedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FormattedSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);

        // Attaches formatted_seek_bar's children to this layout; the findViewById calls below
        // depend on it.
        LayoutInflater.from(context).inflate(R.layout.formatted_seek_bar, this, true);

        mTextViewMaxValue = (TextView) findViewById(R.id.text_max_value);
        mTextViewCurrentValue = (TextView) findViewById(R.id.text_current_value);
        mSeekBar = (AppCompatSeekBar) findViewById(R.id.seekbar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and for setProgress alike, so the label follows both.
                mTextViewCurrentValue.setText(mFormatter == null ? Integer.toString(progress)
                        : mFormatter.getString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setMax(int max) {
        mSeekBar.setMax(max);
        // Reads the max back from the seek bar rather than using the argument, so the label shows
        // the value the bar kept.
        mTextViewMaxValue.setText(mFormatter == null ? Integer.toString(mSeekBar.getMax())
                : mFormatter.getString(mSeekBar.getMax()));
    }

    public void setProgress(int progress) {
        // The current label updates through the change listener, not here.
        mSeekBar.setProgress(progress);
    }

    /**
     * Set new formatter of {@link
     * com.lantalix.ui.widget.FormattedSeekBar.SeekBarFormatter}.
     * <p/>
     * If null passed the current value's text will be seekBar value, the max
     * value's text will be seekBar max.
     */
    public void setFormatter(SeekBarFormatter formatter) {
        mFormatter = formatter;
        mTextViewCurrentValue.setText(mFormatter == null ? Integer.toString(mSeekBar.getProgress())
                : mFormatter.getString(mSeekBar.getProgress()));
        // Reuses setMax only to redraw the max label with the new formatter.
        setMax(mSeekBar.getMax());
    }
}
