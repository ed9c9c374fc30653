// Stand-in for Google Play services' com.google.android.gms.location.places.PlacePhotoMetadataResult
// (play-services-places): the answer of GeoDataApi.getPlacePhotos.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class PlacePhotoMetadataResult implements Result {
    private final Status mStatus;
    private final PlacePhotoMetadataBuffer mPhotoMetadata;

    PlacePhotoMetadataResult(Status status, PlacePhotoMetadataBuffer photoMetadata) {
        mStatus = status;
        mPhotoMetadata = photoMetadata;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    public PlacePhotoMetadataBuffer getPhotoMetadata() {
        return mPhotoMetadata;
    }
}
