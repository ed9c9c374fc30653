package com.lantalix.ui.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain list dialog: tapping an option reports its key and closes the dialog.
 */
public class ListDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_ITEMS = "arg_items";

    /* Receives the key of the tapped option. */
    public interface ListDialogListener {
        void onItemClick(DialogInterface dialog, String key);
    }

    /**
     * The listener is a plain field, not part of the arguments, so it is lost if the fragment is
     * recreated.
     */
    private ListDialogListener mListener;

    /**
     * The title may be null for a dialog without one.
     */
    public static ListDialogFragment newInstance(String title, List<Option> options, ListDialogListener listener) {
        Bundle b = new Bundle();
        b.putString(ARG_TITLE, title);
        // putParcelableArrayList takes only an ArrayList, so the options are copied into one.
        b.putParcelableArrayList(ARG_ITEMS, new ArrayList<>(options));

        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setArguments(b);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The arguments must come from newInstance; without them this throws.
        final ArrayList<Option> options = args.getParcelableArrayList(ARG_ITEMS);
        // texts[i] matches options[i], so which maps back to the tapped option's key.
        CharSequence[] texts = new CharSequence[options.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = options.get(i).text;
        }

        // A tap on an item dismisses the dialog by itself.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setItems(texts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After recreation the listener is null, so a tap only closes the dialog.
                        if (mListener != null) {
                            mListener.onItemClick(dialog, options.get(which).key);
                        }
                    }
                })
                .create();
    }

    /**
     * An entry of the list; it is Parcelable so the list can travel in the fragment arguments.
     */
    public static class Option implements Parcelable {

        public String key;
        public CharSequence text;

        public Option(String key, CharSequence text) {
            this.key = key;
            this.text = text;
        }

        private Option(Parcel in) {
            key = in.readString();
            // Must read in the order writeToParcel writes: key first, then text.
            text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(key);
            // Keeps the text's parcelable spans as well as its characters.
            TextUtils.writeToParcel(text, out, 0);
        }

        public static final Creator<Option> CREATOR = new Creator<Option>() {
            @Override
            public Option createFromParcel(Parcel source) {
                return new Option(source);
            }

            @Override
            public Option[] newArray(int size) {
                return new Option[size];
            }
        };
    }
}
