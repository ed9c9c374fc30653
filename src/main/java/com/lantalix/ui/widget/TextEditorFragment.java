package com.lantalix.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.lantalix.R;
import com.lantalix.model.Photo;
import com.lantalix.util.ContextUtils;
import com.lantalix.util.DateTimeUtils;
import com.lantalix.util.ImageLoader;
import com.lantalix.util.MediaUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Dialog that edits a text, single-line (a title) or multi-line (a note). With photos enabled (a
 * place note) it also shows the note's photos: a tap removes one, and the device's photos taken on
 * the given date, or photos picked with the system picker, are added. Save hands back the text
 * and the photos, never a null array; new photos have neither id nor client_id.
 */
public class TextEditorFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_TEXT = "text";
    private static final String ARG_SINGLE_LINE = "single_line";
    private static final String ARG_PHOTOS = "photos";
    private static final String ARG_PHOTOS_ENABLED = "photos_enabled";
    private static final String ARG_DATE = "date";
    private static final int REQUEST_PICK_PHOTOS = 1;

    private ArrayList<Photo> mPhotos;
    private ViewGroup mPhotosView;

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
     * photosEnabled shows the photos part for a place note; date (nullable) is the day whose device
     * photos may be added.
     */
    public static TextEditorFragment newInstance(String title, CharSequence text, boolean singleLine,
                                                 boolean photosEnabled, Photo[] photos, Date date,
                                                 TextEditorDialogListener listener) {
        TextEditorFragment fragment = new TextEditorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putCharSequence(ARG_TEXT, text);
        args.putBoolean(ARG_SINGLE_LINE, singleLine);
        // A null array is stored as an empty one, so getPhotos can always read a length.
        args.putParcelableArray(ARG_PHOTOS, photos == null ? new Photo[0] : photos);
        args.putBoolean(ARG_PHOTOS_ENABLED, photosEnabled);
        // -1 means no date and hides the photos-of-day button.
        args.putLong(ARG_DATE, date == null ? -1 : date.getTime());
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // No parent here, because the AlertDialog supplies the container.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_text_editor, null);
        final EditText editText = (EditText) view.findViewById(R.id.edit_text);
        if (args.getBoolean(ARG_SINGLE_LINE)) {
            editText.setSingleLine(true);
        }
        editText.setText(args.getCharSequence(ARG_TEXT));
        // Puts the cursor after the existing text.
        editText.setSelection(editText.length());
        // Arrays.asList is fixed-size, so it is copied into an ArrayList that can take adds and
        // removals. The list is rebuilt from the arguments each time the dialog is created.
        mPhotos = new ArrayList<>(Arrays.asList(getPhotos()));
        if (args.getBoolean(ARG_PHOTOS_ENABLED)) {
            view.findViewById(R.id.section_photos).setVisibility(View.VISIBLE);
            mPhotosView = (ViewGroup) view.findViewById(R.id.photos);
            showPhotos();
            // Final so that the click listener can capture it.
            final long date = args.getLong(ARG_DATE);
            View photosOfDay = view.findViewById(R.id.button_photos_of_day);
            photosOfDay.setVisibility(date == -1 ? View.GONE : View.VISIBLE);
            photosOfDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPhotosOfDay(date);
                }
            });
            view.findViewById(R.id.button_pick_photos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult.
                    startActivityForResult(ContextUtils.INSTANCE.getPhotoPickerIntent(), REQUEST_PICK_PHOTOS);
                }
            });
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setView(view)
                .setPositiveButton(R.string.common_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is null after recreation. Save and Cancel then only close
                        // the dialog.
                        if (mListener != null) {
                            mListener.onDialogPositiveClick(TextEditorFragment.this, editText.getText(),
                                    mPhotos.toArray(new Photo[0]));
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

    /** Adds the device's photos taken on the day of date (local midnight to midnight) not shown yet. */
    private void addPhotosOfDay(long date) {
        // The day's bounds are local midnights. Adding one calendar day keeps a 23- or 25-hour day
        // whole.
        long start = DateTimeUtils.startOfDay(new Date(date));
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(start);
        day.add(Calendar.DATE, 1);
        for (Photo photo : MediaUtils.getAllPhotos(getActivity(), start - 1)) {
            // Only the upper bound is checked here: photos taken at or after the next midnight are
            // left out.
            if (photo.taken_time < day.getTimeInMillis()) {
                addPhoto(photo);
            }
        }
        // A single redraw after the whole batch has been added.
        showPhotos();
    }

    /** Photos picked with the system picker: one in getData, several in getClipData. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request or a missing intent changes nothing.
        if (requestCode != REQUEST_PICK_PHOTOS || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        // Multiple selection arrives in ClipData and a single pick in getData. ClipData is checked
        // first.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        for (Uri uri : uris) {
            Photo photo = new Photo();
            // The picked photo has only a local_url until it is saved.
            photo.local_url = uri.toString();
            addPhoto(photo);
        }
        showPhotos();
    }

    /**
     * Skips a photo whose local_url is already in the list. The photo being added must have a
     * non-null local_url.
     */
    private void addPhoto(Photo photo) {
        for (Photo p : mPhotos) {
            if (photo.local_url.equals(p.local_url)) {
                return;
            }
        }
        mPhotos.add(photo);
    }

    /** One thumbnail a photo; a tap removes it. */
    private void showPhotos() {
        // Null when photos are disabled, so a result or an add then only updates the list.
        if (mPhotosView == null) {
            return;
        }
        mPhotosView.removeAllViews();
        // Square thumbnails, with both sides set to this dimension.
        int size = getResources().getDimensionPixelSize(R.dimen.journey_photo_height);
        for (final Photo photo : mPhotos) {
            ImageView image = new ImageView(getActivity());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            // A local file is preferred over the remote url.
            ImageLoader.load(photo.local_url != null ? photo.local_url : photo.remote_url + "300", image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After a removal every thumbnail is rebuilt, so the views match mPhotos.
                    mPhotos.remove(photo);
                    showPhotos();
                }
            });
            mPhotosView.addView(image);
        }
    }

    /**
     * A recreated fragment gets a Parcelable[] back from its arguments, so the elements are copied
     * into a Photo[].
     */
    private Photo[] getPhotos() {
        // Never null here, because newInstance always stores an array.
        Parcelable[] parcelables = getArguments().getParcelableArray(ARG_PHOTOS);
        Photo[] photos = new Photo[parcelables.length];
        for (int i = 0; i < parcelables.length; i++) {
            photos[i] = (Photo) parcelables[i];
        }
        return photos;
    }
}
