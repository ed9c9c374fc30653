// Part of the stand-in for Google Play services' Places API (play-services-places): a place
// registered with Places.register, with its placeholder photos.
package com.google.android.gms.location.places;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class RegisteredPlace implements Place {
    private final String mId;
    private final String mName;
    private final String mAddress;
    private final LatLng mLatLng;
    private final String mPhoneNumber;
    private final Uri mWebsiteUri;
    private final int mPhotoCount;

    RegisteredPlace(String id, String name, String address, LatLng latLng, String phoneNumber,
                    Uri websiteUri, int photoCount) {
        mId = id;
        mName = name;
        mAddress = address;
        mLatLng = latLng;
        mPhoneNumber = phoneNumber;
        mWebsiteUri = websiteUri;
        mPhotoCount = photoCount;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public CharSequence getName() {
        return mName;
    }

    @Override
    public LatLng getLatLng() {
        return mLatLng;
    }

    @Override
    public CharSequence getAddress() {
        return mAddress;
    }

    @Override
    public CharSequence getPhoneNumber() {
        return mPhoneNumber;
    }

    @Override
    public Uri getWebsiteUri() {
        return mWebsiteUri;
    }

    /** No viewport is registered. */
    @Override
    public LatLngBounds getViewport() {
        return null;
    }

    @Override
    public Locale getLocale() {
        // Gives the device's default locale, whereas the real Place gives the locale its name and
        // address are in.
        return Locale.getDefault();
    }

    List<PlacePhotoMetadata> photos() {
        ArrayList<PlacePhotoMetadata> photos = new ArrayList<>(mPhotoCount);
        for (int i = 0; i < mPhotoCount; i++) {
            // Each photo has its own colour, so the photos of a place can be told apart.
            final int color = Color.HSVToColor(new float[] {
                    Math.floorMod(mId.hashCode() + i * 47, 360), 0.35f, 0.85f});
            photos.add(new PlacePhotoMetadata() {
                @Override
                public CharSequence getAttributions() {
                    return null;
                }

                @Override
                public PendingResult<PlacePhotoResult> getScaledPhoto(GoogleApiClient client,
                        final int maxWidth, final int maxHeight) {
                    return new PlacesPendingResult<PlacePhotoResult>() {
                        @Override
                        PlacePhotoResult compute() {
                            // The real service scales a stored photo to fit within maxWidth by
                            // maxHeight. Here the bitmap is one solid colour of exactly that size,
                            // at least 1 by 1.
                            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, maxWidth),
                                    Math.max(1, maxHeight), Bitmap.Config.ARGB_8888);
                            bitmap.eraseColor(color);
                            return new PlacePhotoResult(SUCCESS, bitmap);
                        }
                    };
                }
            });
        }
        return photos;
    }
}
