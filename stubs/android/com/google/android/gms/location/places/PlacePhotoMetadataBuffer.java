// Stand-in for Google Play services' com.google.android.gms.location.places.PlacePhotoMetadataBuffer
// (play-services-places): the photos of one place.
package com.google.android.gms.location.places;

import java.util.ArrayList;
import java.util.List;

public class PlacePhotoMetadataBuffer {
    private final ArrayList<PlacePhotoMetadata> mPhotos;

    PlacePhotoMetadataBuffer(List<PlacePhotoMetadata> photos) {
        mPhotos = new ArrayList<>(photos);
    }

    public int getCount() {
        return mPhotos.size();
    }

    public PlacePhotoMetadata get(int index) {
        return mPhotos.get(index);
    }

    /** A released buffer holds nothing. */
    public void release() {
        mPhotos.clear();
    }
}
