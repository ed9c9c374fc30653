// Stand-in for Google Play services' com.google.android.gms.location.places.PlacePhotoResult
// (play-services-places): one fetched photo.
package com.google.android.gms.location.places;

import android.graphics.Bitmap;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class PlacePhotoResult implements Result {
    private final Status mStatus;
    private final Bitmap mBitmap;

    PlacePhotoResult(Status status, Bitmap bitmap) {
        mStatus = status;
        mBitmap = bitmap;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
