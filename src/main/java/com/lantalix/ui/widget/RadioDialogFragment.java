/*
 * Shows a single-choice list of Option entries in a dialog with a title, a Cancel button and a
 * Save button, and reports the chosen key. newInstance packs the title, default key and options
 * into the fragment arguments, and onCreateDialog unpacks them and marks the option whose key
 * matches the default. The selection lives in each Option's selected flag: row taps and
 * radio-button taps both go through setSelectedItem, which clears every flag and sets one. Save
 * walks the options and passes each selected key to mListener, which comes from newInstance or
 * from a host activity that implements RadioDialogListener.
 */
package com.lantalix.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lantalix.R;

import java.util.ArrayList;

public class RadioDialogFragment extends DialogFragment {

    public static final String ARG_TITLE = "arg_title";
    public static final String ARG_DEFAULT_VALUE = "arg_default_value";
    public static final String ARG_ITEMS = "arg_items";

    private SingleChoiceAdapter mAdapter;

    /* Receives the key of the selected option when the dialog is saved. */
    public interface RadioDialogListener {

        public void onValueChanged(DialogInterface dialog, String key);
    }

    private RadioDialogListener mListener;

    /**
     * The listener is kept only in a field, not in the arguments, so it does not survive the
     * fragment being recreated; options must be non-null because onCreateDialog reads its size.
     */
    public static RadioDialogFragment newInstance(String title, ArrayList<Option> options, String defaultValue, RadioDialogListener listener) {
        Bundle b = new Bundle();
        b.putString(ARG_TITLE, title);
        b.putString(ARG_DEFAULT_VALUE, defaultValue);
        b.putParcelableArrayList(ARG_ITEMS, options);

        RadioDialogFragment fragment = new RadioDialogFragment();
        fragment.setArguments(b);
        fragment.setRadioDialogListener(listener);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Use the host activity as listener if it implements the callback interface
            if (activity instanceof RadioDialogListener) {
                // A host activity that implements the interface replaces any listener passed to
                // newInstance.
                mListener = (RadioDialogListener)activity;
            }
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A listener set in code is not kept when the fragment is recreated (e.g. on rotation), so
        // the restored dialog is closed instead of offering a Save that reports nothing.
        if (savedInstanceState != null && mListener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Context context = getContext();
        Bundle args = getArguments();
        ArrayList<Option> items = args.getParcelableArrayList(ARG_ITEMS);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString(ARG_TITLE, ""));
        String defaultValue = args.getString(ARG_DEFAULT_VALUE);
        Option[] options = new Option[items.size()];
        for (int i = 0; i < options.length; i++) {
            Option option = items.get(i);
            options[i] = option;
            // A null defaultValue selects nothing; every option key must be non-null, and if
            // several keys equal the default, all of them start selected.
            option.selected = option.key.equals(defaultValue);
        }
        // The resource id 0 is never used because getView inflates its own row layout.
        mAdapter = new SingleChoiceAdapter(context, 0, options);
        builder.setAdapter(mAdapter, mInternalListener);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }
        })
                .setPositiveButton(R.string.common_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            // Reports every option whose flag is set, so a dialog saved with
                            // nothing selected sends no callback.
                            for (int i = 0; i < mAdapter.getCount(); i++) {
                                Option option = mAdapter.getItem(i);
                                if (option.selected) {
                                    mListener.onValueChanged(getDialog(), option.key);
                                }
                            }
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        // Replacing the item click listener that create() set up means a row tap only moves the
        // selection and the dialog stays open until Cancel or Save.
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.setSelectedItem(position);
            }
        });
        return dialog;
    }

    public void setRadioDialogListener(RadioDialogListener listener) {
        mListener = listener;
    }

    private DialogInterface.OnClickListener mInternalListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * Parcelable so the options can travel in the fragment arguments; writeToParcel and the Parcel
     * constructor must use the same field order: key, title, subtitle, selected.
     */
    public static class Option implements Parcelable {

        public String key;
        public CharSequence title;
        public CharSequence subtitle;
        public boolean selected = false;

        public Option(Parcel in) {
            key = in.readString();
            // The TextUtils CharSequence creator pairs with TextUtils.writeToParcel, so styled
            // titles keep their spans across parceling.
            title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            subtitle = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            selected = in.readInt() == 1;
        }

        public Option(String key, CharSequence title, CharSequence subtitle) {
            this.key = key;
            this.title = title;
            this.subtitle = subtitle;
        }
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(key);
            TextUtils.writeToParcel(title, out, 0);
            TextUtils.writeToParcel(subtitle, out, 0);
            // The boolean is stored as 1 or 0 because it is written with writeInt.
            out.writeInt(selected ? 1 : 0);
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

    /**
     * A non-static inner class, so its selection code works on the fragment's mAdapter field
     * rather than on this.
     */
    public class SingleChoiceAdapter extends ArrayAdapter<Option> {

        public SingleChoiceAdapter(Context context, int textViewResourceId, Option[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            Option option = getItem(position);

            // Only a freshly inflated row gets a ViewHolder in its tag; recycled rows reuse the
            // one they already carry.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.list_item_single_choice, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.text1 = ((TextView)view.findViewById(android.R.id.text1));
                viewHolder.text2 = ((TextView)view.findViewById(android.R.id.text2));
                viewHolder.radioButton = ((AppCompatRadioButton)view.findViewById(R.id.radio));
                view.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) view.getTag();

            holder.text1.setText(option.title);
            holder.text2.setText(option.subtitle);
            holder.radioButton.setChecked(option.selected);
            holder.radioButton.setOnClickListener(mRadioButtonClickListener);
            // The radio button's tag holds its Option, so the click listener can locate the row
            // without knowing its position.
            holder.radioButton.setTag(option);

            return view;
        }

        /**
         * Tapping the option that is already selected does nothing; otherwise every flag is
         * cleared, the tapped one is set and the list is redrawn.
         */
        public void setSelectedItem(int selected) {
            Option option = mAdapter.getItem(selected);
            if (option.selected) {
                return;
            }
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mAdapter.getItem(i).selected = false;
            }
            option.selected = true;
            mAdapter.notifyDataSetChanged();
        }

        private View.OnClickListener mRadioButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Option selected = (Option)v.getTag();
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    // Option does not override equals, so this matches the very instance stored in
                    // the tag.
                    if (mAdapter.getItem(i).equals(selected)) {
                        setSelectedItem(i);
                        break;
                    }
                }
            }
        };
    }

    /**
     * Caches the row's views in the row's tag so getView does not search for them on every bind.
     */
    static class ViewHolder {

        TextView text1;
        TextView text2;
        AppCompatRadioButton radioButton;

    }
}
