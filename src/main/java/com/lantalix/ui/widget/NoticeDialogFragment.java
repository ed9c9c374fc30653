package com.lantalix.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lantalix.R;

/**
 * A convenient simple dialog
 */
public class NoticeDialogFragment extends DialogFragment {
    public static final String ARG_REQUEST_CODE = "request_code";
    public static final String ARG_TITLE = "title";
    public static final String ARG_MESSAGE = "message";
    public static final String ARG_EDITABLE = "editable";

    private NoticeDialogListener mListener;

    /**
     * The listener is a plain field, not part of the arguments, so it is lost if the fragment is
     * recreated. onAttach then falls back to the activity; without one the restored dialog closes.
     */
    public static NoticeDialogFragment newInstance(String title, CharSequence message, boolean editable, NoticeDialogListener listener) {
        NoticeDialogFragment fragment = new NoticeDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putCharSequence(ARG_MESSAGE, message);
        args.putBoolean(ARG_EDITABLE, editable);
        fragment.setArguments(args);
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The instanceof guard means the cast cannot throw. The activity is used only when no
            // listener was set explicitly.
            if (mListener == null && activity instanceof NoticeDialogListener) {
                mListener = (NoticeDialogListener) activity;
            }
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so no callback reaches a detached host.
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated with no listener (set in code, lost on rotation): closed instead of showing
        // buttons that do nothing.
        if (savedInstanceState != null && mListener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Editable mode only swaps the button labels to edit and close; the callbacks are the
        // same.
        boolean editable = args.getBoolean(ARG_EDITABLE, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString(ARG_TITLE, ""));
        builder.setMessage(args.getCharSequence(ARG_MESSAGE, ""))
                .setPositiveButton(editable ? R.string.common_edit : R.string.common_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener!=null) {
                            // newInstance never stores ARG_REQUEST_CODE, so this yields 0 unless
                            // the caller adds it to the arguments.
                            mListener.onDialogPositiveClick(NoticeDialogFragment.this, getArguments().getInt(ARG_REQUEST_CODE));
                        }
                    }
                })
                .setNegativeButton(editable ? R.string.common_close : R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener!=null) {
                            mListener.onDialogNegativeClick(NoticeDialogFragment.this);
                        }
                    }
                });
        return builder.create();
    }

    public void setListener(NoticeDialogListener listener) {
        mListener = listener;
    }

    /* Receives the dialog's button callbacks, either from the attaching activity
     * or from a listener set explicitly.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog, int requestCode);
        public void onDialogNegativeClick(DialogFragment dialog);
    }
}
