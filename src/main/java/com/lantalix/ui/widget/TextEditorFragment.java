package com.lantalix.ui.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.lantalix.R;
import com.lantalix.model.Photo;

import java.util.Date;

/**
 * Dialog that edits a text, single-line (a title) or multi-line (a note). Save hands back the
 * text and the photos it was given, never a null array; the photos are not edited here.
 */
public class TextEditorFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_TEXT = "text";
    private static final String ARG_SINGLE_LINE = "single_line";
    private static final String ARG_PHOTOS = "photos";

    /* Receives the edited text and the photos on Save, or the cancel. */
    public interface TextEditorDialogListener {
        void onDialogPositiveClick(DialogFragment dialog, CharSequence text, Photo[] photos);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * The listener is a plain field, not part of the arguments, so it is lost if the fragment is
     * recreated.
     */
    private TextEditorDialogListener mListener;

    public static TextEditorFragment newInstance(String title, CharSequence text, boolean singleLine,
                                                 TextEditorDialogListener listener) {
        return newInstance(title, text, singleLine, false, null, null, listener);
    }

    /**
     * photosEnabled and date (the day the photos belong to) are accepted for the place note; the
     * photos are handed back unchanged.
     */
    public static TextEditorFragment newInstance(String title, CharSequence text, boolean singleLine,
                                                 boolean photosEnabled, Photo[] photos, Date date,
                                                 TextEditorDialogListener listener) {
        TextEditorFragment fragment = new TextEditorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putCharSequence(ARG_TEXT, text);
        args.putBoolean(ARG_SINGLE_LINE, singleLine);
        args.putParcelableArray(ARG_PHOTOS, photos == null ? new Photo[0] : photos);
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_text_editor, null);
        final EditText editText = (EditText) view.findViewById(R.id.edit_text);
        if (args.getBoolean(ARG_SINGLE_LINE)) {
            editText.setSingleLine(true);
        }
        editText.setText(args.getCharSequence(ARG_TEXT));
        editText.setSelection(editText.length());

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setView(view)
                .setPositiveButton(R.string.common_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onDialogPositiveClick(TextEditorFragment.this, editText.getText(), getPhotos());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onDialogNegativeClick(TextEditorFragment.this);
                        }
                    }
                })
                .create();
    }

    /**
     * A recreated fragment gets a Parcelable[] back from its arguments, so the elements are copied
     * into a Photo[].
     */
    private Photo[] getPhotos() {
        Parcelable[] parcelables = getArguments().getParcelableArray(ARG_PHOTOS);
        Photo[] photos = new Photo[parcelables.length];
        for (int i = 0; i < parcelables.length; i++) {
            photos[i] = (Photo) parcelables[i];
        }
        return photos;
    }
}
