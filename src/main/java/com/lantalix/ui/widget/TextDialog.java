package com.lantalix.ui.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lantalix.R;

/**
 * Read-only dialog with a title, a styled text and a close button.
 */
public class TextDialog extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_CONTENT = "content";

    /**
     * The content is kept as a CharSequence, so its spans survive.
     */
    public static TextDialog newInstance(String title, CharSequence content) {
        TextDialog fragment = new TextDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        // A CharSequence argument keeps its spans across fragment recreation, where a plain String
        // would drop them.
        args.putCharSequence(ARG_CONTENT, content);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments outlive recreation, so the dialog can be rebuilt from them alone.
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getCharSequence(ARG_CONTENT))
                .setPositiveButton(R.string.common_close, null)
                .create();
    }
}
