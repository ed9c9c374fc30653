/*
 * Shows a dialog with a star rating bar and a text field, prefilled from its arguments, and
 * reports either the rating and text or a cancel. newInstance stores the starting rating and
 * message in the arguments and the listener in a field; setListener or a host activity
 * implementing ReviewDialogListener can supply the listener instead. onDetach clears the listener,
 * so button taps after detaching reach no one.
 */
package com.lantalix.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.lantalix.R;

/**
 * A dialog for entering a rating and a review message
 */
public class ReviewDialogFragment extends DialogFragment {

    // Arguments
    public final static String ARG_TITLE = "arg_title";
    public final static String ARG_CONTENT = "arg_message";
    public final static String ARG_RATING = "arg_rating";

    // Members
    private EditText mEditText;
    private StarRatingBar mRatingView;
    private ReviewDialogListener mListener;

    /* Receives the button events of this dialog.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface ReviewDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog, int rating, CharSequence message);
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    public static ReviewDialogFragment newInstance(int rating, String message, ReviewDialogListener listener) {
        ReviewDialogFragment dialog = new ReviewDialogFragment();
        Bundle bundle = new Bundle();

        bundle.putInt(ARG_RATING, rating);
        bundle.putString(ARG_CONTENT, message);
        dialog.setArguments(bundle);
        // Assigned directly rather than through the arguments, so the listener is lost if the
        // fragment is recreated.
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Use the host activity as listener if it implements the callback interface
            if (activity instanceof ReviewDialogListener) {
                // A host activity that implements the interface replaces a listener given to
                // newInstance or setListener.
                mListener = (ReviewDialogListener)activity;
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
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_review, null, false);

        mRatingView = (StarRatingBar)view.findViewById(R.id.rating);
        // A missing rating argument starts the bar at 0.
        mRatingView.setRating(bundle.getInt(ARG_RATING, 0));
        mEditText = (EditText)view.findViewById(R.id.text_content);
        mEditText.setText(bundle.getString(ARG_CONTENT, ""));
        // newInstance puts no ARG_TITLE, so with its arguments the title falls back to the empty
        // string.
        builder.setTitle(bundle.getString(ARG_TITLE, ""));
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            // The cast to int drops any fraction of the rating, e.g. 3.5 becomes
                            // 3; the message is passed as the field's current text.
                            mListener.onDialogPositiveClick(ReviewDialogFragment.this, (int)mRatingView.getRating(), mEditText.getText());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            mListener.onDialogNegativeClick(ReviewDialogFragment.this);
                        }
                    }
                });
        return builder.create();
    }

    public void setListener(ReviewDialogListener listener) {
        mListener = listener;
    }
}
