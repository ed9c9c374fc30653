/*
 * Binds one place row of a list, built from either a search-result GooglePlace or a stored Place,
 * to a name, a detail line, an optional rating, an optional usage count and a photo thumbnail.
 * Both setPlace overloads fill the text views and then call loadGooglePhotos. That method chains
 * two asynchronous requests: photo metadata for the place id, then the first photo scaled to the
 * row's image size. mGooglePlaceId records which place the row currently shows, and each callback
 * checks it before touching the view, so a recycled holder ignores late results for an earlier
 * place. mPendingResult keeps the in-flight scaled-photo request so a later bind can cancel it.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.PlacePhotoMetadata;
import com.google.android.gms.location.places.PlacePhotoMetadataBuffer;
import com.google.android.gms.location.places.PlacePhotoMetadataResult;
import com.google.android.gms.location.places.PlacePhotoResult;
import com.google.android.gms.location.places.Places;
import com.lantalix.R;
import com.lantalix.model.GeoPoint;
import com.lantalix.model.GooglePlace;
import com.lantalix.model.Place;
import com.lantalix.util.DatabaseUtils;
import com.lantalix.util.LogUtils;
import com.lantalix.util.ViewFxUtils;

public class PlaceItemViewHolder extends RecyclerView.ViewHolder {

    public ImageView imageViewIcon;
    public TextView textViewPlaceName;
    public TextView textViewPlaceDetail;
    public TextView textViewRating;
    public TextView textViewNumUsed; // 只有 Place 類型才會讀取這個資料
    private String mGooglePlaceId;
    private PendingResult<PlacePhotoResult> mPendingResult;

    /**
     * Looks up the row views and shrinks and tints the left icons of the rating and usage-count
     * views once, so each bind only sets text and visibility.
     */
    public PlaceItemViewHolder(View itemView) {
        super(itemView);

        Context context = itemView.getContext();
        imageViewIcon = (ImageView)itemView.findViewById(android.R.id.icon1);
        textViewPlaceName = (TextView)itemView.findViewById(android.R.id.text1);
        textViewPlaceDetail = (TextView)itemView.findViewById(android.R.id.text2);
        textViewRating = (TextView)itemView.findViewById(R.id.rating);

        // change drawable left icon tint color
        Drawable drawable = null;
        // Index 0 is the left compound drawable, so the rating view in the row layout must carry a
        // left drawable or the calls below fail.
        drawable = textViewRating.getCompoundDrawables()[0];
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // Bounds are two thirds of the intrinsic size with integer division, e.g. a 24x24 icon
        // gets 16x16 and a 25x25 icon also gets 16 (50 / 3).
        drawable.setBounds(0,
                0,
                intrinsicWidth * 2 / 3,
                intrinsicHeight * 2 / 3);
        drawable = ViewFxUtils.tintDrawable(drawable, ContextCompat.getColor(context, R.color.main_color));
        // setCompoundDrawables, unlike the WithIntrinsicBounds variant, keeps the reduced bounds
        // set above.
        textViewRating.setCompoundDrawables(drawable, null, null, null);

        textViewNumUsed = (TextView)itemView.findViewById(R.id.textUseNum);
        // Only some row layouts contain textUseNum; when it is absent the field stays null and
        // every later use is guarded.
        if (textViewNumUsed != null) {
            // sized after the tinted rating icon
            intrinsicWidth = drawable.getIntrinsicWidth();
            intrinsicHeight = drawable.getIntrinsicHeight();
            drawable = textViewNumUsed.getCompoundDrawables()[0];
            drawable.setBounds(0, 0, intrinsicWidth * 2 / 3, intrinsicHeight * 2 / 3);
            drawable = ViewFxUtils.tintDrawable(drawable, ContextCompat.getColor(context, R.color.text_primary_light));
            textViewNumUsed.setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * When currentPoint is known, the detail line shows the straight-line distance to the place;
     * otherwise it shows the address.
     */
    public void setPlace(GoogleApiClient apiClient, GooglePlace googlePlace, GeoPoint currentPoint) {
        textViewPlaceName.setText(googlePlace.name);
        float[] distance = new float[3];
        if (currentPoint != null) {
            // distanceBetween writes the distance in metres into distance[0]; the other two slots
            // receive bearings, which are not used here.
            Location.distanceBetween(currentPoint.lat, currentPoint.lng, googlePlace.geometry.location.lat, googlePlace.geometry.location.lng, distance);
            // Two decimals in the default locale, e.g. 1234.5678 becomes "1234.57m", or "1234,57m"
            // where the locale uses a comma separator.
            textViewPlaceDetail.setText(String.format("%.2fm", distance[0]));
        } else {
            textViewPlaceDetail.setText(googlePlace.formatted_address);
        }

        // A rating of 0 or below is treated as no rating and hides the view rather than showing
        // "0.0".
        if (googlePlace.rating > 0f) {
            textViewRating.setText(Float.toString(googlePlace.rating));
            textViewRating.setVisibility(View.VISIBLE);
        } else {
            textViewRating.setVisibility(View.GONE);
        }

        // TODO 有方法能取得近期計畫為多少人使用，目前不知道，因此先隱藏起來
        if (textViewNumUsed != null) {
            textViewNumUsed.setVisibility(View.GONE);
        }

        // The row is keyed by place_id, so rebinding the same result does not start another photo
        // lookup.
        loadGooglePhotos(apiClient, googlePlace.place_id);
    }

    /**
     * A stored place always shows its address and, when the layout has the view, how many times it
     * has been used.
     */
    public void setPlace(GoogleApiClient googleApiClient, Place place) {
        textViewPlaceName.setText(place.name);
        textViewPlaceDetail.setText(place.formatted_address);

        if (place.rating > 0f) {
            textViewRating.setText(Float.toString(place.rating));
            textViewRating.setVisibility(View.VISIBLE);
        } else {
            textViewRating.setVisibility(View.GONE);
        }

        if (textViewNumUsed != null) {
            // A count of 0 or less hides the usage view instead of showing a zero.
            if (place.num_used > 0) {
                textViewNumUsed.setText(Integer.toString(place.num_used));
                textViewNumUsed.setVisibility(View.VISIBLE);
            } else {
                textViewNumUsed.setVisibility(View.GONE);
            }
        }

        // An empty or null gmap_place_id clears the icon and stops inside loadGooglePhotos without
        // a network request.
        loadGooglePhotos(googleApiClient, place.gmap_place_id);
    }

    private int getIconResId(String[] types) {
        if (types != null && types.length > 0) {
            LogUtils.LOGD("dev", "types=" + DatabaseUtils.buildKeysString(types));
            for (String type : types) {
                if ("airport".equals(type)) {
                    return R.drawable.ic_local_airport_black_24dp;
                } else if ("train_station".equals(type)) {
                    return R.drawable.ic_directions_transit_black_24dp;
                } else if ("lodging".equals(type)) {
                    return R.drawable.ic_hotel_grey600_24dp;
                } else if ("food".equals(type)) {
                    return R.drawable.ic_local_restaurant_grey600_24dp;
                } else if ("gas_station".equals(type)) {
                    return R.drawable.ic_local_gas_station_black_24dp;
                } else if ("parking".equals(type)) {
                    return R.drawable.ic_local_parking_black_24dp;
                }
            }
        }
        return R.drawable.ic_place_grey600_24dp;
    }

    /**
     * 取得Places地點的照片
     * @param googlePlaceId 在server中記錄的 placeId
     */
    private void loadGooglePhotos(final GoogleApiClient googleApiClient, final String googlePlaceId) {
        // When the id matches the one already shown, the method returns before the icon is
        // cleared, so the current photo stays in place; TextUtils.equals also treats two nulls as
        // equal.
        if (TextUtils.equals(googlePlaceId, mGooglePlaceId)) { // 排除重複查詢
            return;
        }
        // The new id is stored before anything asynchronous starts, so callbacks still running for
        // the previous id fail their comparison.
        mGooglePlaceId = googlePlaceId;
        if (mPendingResult != null) {
            // Cancels the scaled-photo request started for the place this holder showed before.
            mPendingResult.cancel();
        }
        // Clearing the bitmap keeps a recycled row from showing the previous place's photo while
        // the new one loads, or when none exists.
        imageViewIcon.setImageBitmap(null);
        if (TextUtils.isEmpty(googlePlaceId)) {
            return;
        }

        // First asynchronous step: fetches only the photo metadata list for the place.
        PendingResult<PlacePhotoMetadataResult> result = Places.GeoDataApi.getPlacePhotos(googleApiClient, googlePlaceId);
        result.setResultCallback(new ResultCallback<PlacePhotoMetadataResult>() {
            @Override
            public void onResult(PlacePhotoMetadataResult photos) {
                // On a failed status, or when the holder was rebound to another place in the
                // meantime, the metadata buffer is released here because nothing further will use
                // it.
                if (!photos.getStatus().isSuccess() || !googlePlaceId.equals(mGooglePlaceId)) {
                    PlacePhotoMetadataBuffer photoMetadataBuffer = photos.getPhotoMetadata();
                    if (photoMetadataBuffer != null) {
                        photoMetadataBuffer.release();
                    }
                    return;
                }
                // Hands the buffer on without releasing it; loadFirstGooglePhoto becomes
                // responsible for releasing it.
                loadFirstGooglePhoto(googleApiClient, googlePlaceId, photos.getPhotoMetadata());
            }
        });
    }

    /**
     * Second asynchronous step: downloads the first listed photo and releases the metadata buffer
     * once that download reports back.
     */
    private void loadFirstGooglePhoto(final GoogleApiClient googleApiClient, final String googlePlaceId, final PlacePhotoMetadataBuffer photoMetadataBuffer) {
        // A place with no photos leaves the icon blank; its empty buffer is still released.
        if (photoMetadataBuffer == null || photoMetadataBuffer.getCount() <= 0) {
            if (photoMetadataBuffer != null) {
                photoMetadataBuffer.release();
            }
            return;
        }
        // Get the first bitmap and its attributions.
        PlacePhotoMetadata photo = photoMetadataBuffer.get(0);
        photo.getAttributions();

        Context context = itemView.getContext();
        // The same value is passed as maximum width and height, so the photo is scaled to fit a
        // square of the list item image size.
        int size = context.getResources().getDimensionPixelSize(R.dimen.list_item_image_size);

        // Stored so a later bind can cancel this download through loadGooglePhotos.
        mPendingResult = photo.getScaledPhoto(googleApiClient, size, size);
        mPendingResult.setResultCallback(new ResultCallback<PlacePhotoResult>() {
            @Override
            public void onResult(@NonNull PlacePhotoResult placePhotoResult) {
                // The bitmap is shown only if the holder still displays the place that requested
                // it.
                if (googlePlaceId.equals(mGooglePlaceId)) {
                    imageViewIcon.setImageBitmap(placePhotoResult.getBitmap());
                }
                // The buffer is released in both branches, after the scaled photo has been
                // obtained from metadata it contained.
                photoMetadataBuffer.release();
            }
        });
    }

}
