/*
 * Shows a titled alert dialog with a seek bar, its maximum and its current value as formatted
 * text, and reports the chosen value only when the positive button is pressed. newInstance puts
 * the title, range, start value and format into the arguments bundle, and onCreateDialog reads
 * them back to build the content view.
 */
package com.lantalix.ui.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantalix.R;

public class SeekBarDialog extends DialogFragment {
    
    /**
     * Keys written by newInstance and read back by onCreateDialog.
     */
    public static final String ARG_TITLE = "title";
    public static final String ARG_PROGRESS = "progress";
    public static final String ARG_MAX_VALUE = "max_value";
    public static final String ARG_CURRENT_VALUE_FORMAT = "current_value_format";
    
    public static interface SeekBarDialogListener {
        public void onValueChanged(int value);
    }
    
    private AppCompatSeekBar mSeekBar;
    private TextView mTextViewMaxValue;
    private TextView mTextViewCurrentValue;
    private SeekBarDialogListener mListener;
    
    /**
     * The listener is held in a field, not in the arguments bundle, so it is lost when the
     * fragment is recreated by the system; the restored dialog then closes.
     */
    public static SeekBarDialog newInstance(String title, int maxValue, int progress, String valueFormat, 
            SeekBarDialogListener listener) {
        SeekBarDialog fragment = new SeekBarDialog();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        bundle.putInt(ARG_PROGRESS, progress);
        bundle.putInt(ARG_MAX_VALUE, maxValue);
        bundle.putString(ARG_CURRENT_VALUE_FORMAT, valueFormat);
        fragment.setArguments(bundle);
        fragment.setListener(listener);
        return fragment;
    }
    
    public void setListener(SeekBarDialogListener l) {
        mListener = l;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null saved state means the system recreated the fragment; a listener is then
        // present only if setListener was called again before this point.
        if (savedInstanceState != null && mListener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString(ARG_TITLE));
        
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View contentView = inflater.inflate(R.layout.dialog_seekbar, null, false);
        
        // The format receives the progress as its only argument, so it must take one integer, as
        // the "%d" used for a missing key does.
        final String valueFormat = args.getString(ARG_CURRENT_VALUE_FORMAT, "%d");
        
        mTextViewMaxValue = (TextView) contentView.findViewById(R.id.text_max_value);
        mTextViewCurrentValue = (TextView) contentView.findViewById(R.id.text_current_value);
        mSeekBar = (AppCompatSeekBar) contentView.findViewById(R.id.seekbar);
        // A missing max key reads as 0.
        mSeekBar.setMax(args.getInt(ARG_MAX_VALUE));
        // The listener is installed before setProgress so a changed initial value appears in the
        // current-value text; a progress of 0 changes nothing, so the text is also set after.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                mTextViewCurrentValue.setText(String.format(valueFormat, progress));
            }
        });
        // A start value above the max is clamped by the seek bar, so the text set next shows the
        // clamped value.
        mSeekBar.setProgress(args.getInt(ARG_PROGRESS));
        mTextViewCurrentValue.setText(String.format(valueFormat, mSeekBar.getProgress()));
        // Shows the max the seek bar holds after setMax.
        mTextViewMaxValue.setText(Integer.toString(mSeekBar.getMax()));
        
        builder.setView(contentView);
        builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only this button reports, reading the seek bar at the moment of the click;
                // cancel and other dismissals send nothing.
                if (mListener != null) {
                    mListener.onValueChanged(mSeekBar.getProgress());
                }
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        return builder.create();
    }
}
