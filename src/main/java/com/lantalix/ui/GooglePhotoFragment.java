/*
 * Shows one place photo, picked by index, in a center-cropped ImageView that fills the fragment.
 * The index is kept in the arguments, but the handler that fetches photos is held only in a field
 * set by newInstance or setHandler. Once the activity is created, the fragment asks the handler
 * for the photo and sets the bitmap when the result succeeds. onDetach clears the handler, so a
 * result that arrives after detach is ignored.
 */
package com.lantalix.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.PlacePhotoResult;

public class GooglePhotoFragment extends Fragment {

    public static final String EXTRA_PHOTO_INDEX = "extra_photo_index";

    private GooglePhotoHandler mListener;

    private ImageView mImageView;

    public interface GooglePhotoHandler {
        void onRetrievePhoto(int photoIndex, ResultCallback<PlacePhotoResult> callback);
    }

    public static GooglePhotoFragment newInstance(int photoIndex, GooglePhotoHandler handler) {
        GooglePhotoFragment fragment = new GooglePhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_PHOTO_INDEX, photoIndex);
        fragment.setArguments(bundle);
        // The handler is not in the arguments, so a fragment rebuilt from its arguments alone has
        // none.
        fragment.setHandler(handler);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void setHandler(GooglePhotoHandler listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageView = imageView;
        return imageView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final int photoIndex = getArguments().getInt(EXTRA_PHOTO_INDEX);

        // Without a handler, no photo is requested and the view stays empty.
        if (mListener == null) return;
        mListener.onRetrievePhoto(photoIndex, new ResultCallback<PlacePhotoResult>() {
            @Override
            public void onResult(PlacePhotoResult placePhotoResult) {
                // Reads the field again at delivery time, because onDetach may have cleared it
                // while the request was running.
                if (mListener == null) return;
                // A failed result leaves the image view empty.
                if (!placePhotoResult.getStatus().isSuccess()) {
                    return;
                }
                mImageView.setImageBitmap(placePhotoResult.getBitmap());
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
