/*
 * Shows one photo from the EXTRA_PHOTO argument in a zoomable MatrixImageView. Zoom and fit events
 * from the view are passed on to whichever of the host activity or parent fragment implements
 * OnZoomListener. While the image is zoomed, the back key animates it back to fit and is consumed;
 * once it fits, back is passed on. loadPhoto picks the image source in order: local URL sized to
 * the screen with the remote URL as an alternative, then remote URL, then a lookup of the photo
 * data by id.
 */
package com.lantalix.ui;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantalix.R;
import com.lantalix.model.Photo;
import com.lantalix.ui.widget.MatrixImageView;
import com.lantalix.util.ContextUtils;
import com.lantalix.util.ImageLoader;
import com.lantalix.util.LogUtils;
import com.lantalix.util.PhotoHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ImageDetailFragment extends Fragment {

    public static final String EXTRA_PHOTO = "extra_photo";

    private MatrixImageView mImageView;

    private MatrixImageView.OnZoomListener mOnZoomListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is checked first; the parent fragment is used only when the activity does
        // not implement the listener.
        if (context instanceof MatrixImageView.OnZoomListener) {
            mOnZoomListener = (MatrixImageView.OnZoomListener) context;
        } else if (getParentFragment() instanceof MatrixImageView.OnZoomListener) {
            mOnZoomListener = (MatrixImageView.OnZoomListener) getParentFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_detail, container, false);
        Photo photo = getArguments().getParcelable(EXTRA_PHOTO);
        mImageView = (MatrixImageView) rootView.findViewById(R.id.image);
        // This wrapper checks for null on each event because onDetach clears mOnZoomListener while
        // the image view may still send events.
        mImageView.setOnZoomListener(new MatrixImageView.OnZoomListener() {
            @Override
            public void onZoom() {
                if (mOnZoomListener != null) {
                    mOnZoomListener.onZoom();
                }
            }

            @Override
            public void onFit() {
                if (mOnZoomListener != null) {
                    mOnZoomListener.onFit();
                }
            }
        });
        loadPhoto(photo);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        // The root view must be focusable and focused, or the key listener never receives the back
        // key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Returning false when the image fits lets the back press reach the activity
                    // as usual.
                    if (mImageView.isContentFit()) {
                        return false;
                    } else {
                        mImageView.animateFit();
                        return true;
                    }
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogUtils.LOGD("ImageDetailFragment", "onDetach");
        mOnZoomListener = null;
        // Drops the bitmap reference on detach; mImageView is read here without a null check.
        mImageView.setImageBitmap(null);
    }

    private void loadPhoto(Photo photo) {
        Context context = getContext();
        // Nothing loads without a photo argument or while the fragment has no context.
        if (photo == null || context == null) return;

        Point size = ContextUtils.INSTANCE.getDisplaySize(context);
        // The shorter screen side sets the requested size: a 1080 by 1920 display gives 1080.
        final int dim = Math.min(size.x, size.y);

        if (!TextUtils.isEmpty(photo.local_url)) {
            // For example, a dim of 1080 adds "?s=1080" to the local URL.
            String url = photo.local_url + "?s=" + dim;
            if (!TextUtils.isEmpty(photo.remote_url)) {
                try {
                    // The remote URL with dim appended is URL-encoded and added as a second query
                    // parameter under ImageLoader.PARAM_ALTERNATIVE.
                    url += ("&" + ImageLoader.PARAM_ALTERNATIVE + "=" + URLEncoder.encode(photo.remote_url + dim, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    // If the encoding fails, the local URL is loaded without the alternative.
                    e.printStackTrace();
                }
            }
            ImageLoader.load(url, mImageView, true);
        } else if (!TextUtils.isEmpty(photo.remote_url)) {
            // The size is appended straight onto the remote URL as text, with no separator.
            String url = photo.remote_url + dim;
            ImageLoader.load(url, mImageView);
        } else if (!TextUtils.isEmpty(photo.id)) {
            // The photo is fetched by id only when it has no URL at all; the callback calls
            // loadPhoto again only when the result has a remote URL, so the second call never
            // reaches this branch again.
            PhotoHelper.retrievePhotoData(getContext(), photo, new PhotoHelper.OnRetrievedPhotoListener() {
                @Override
                public void onRetrievedPhoto(Photo photo) {
                    if (photo == null || TextUtils.isEmpty(photo.remote_url)) return;
                    loadPhoto(photo);
                }
            });
        }
    }
}
