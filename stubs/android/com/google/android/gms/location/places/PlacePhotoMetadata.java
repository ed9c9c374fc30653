// Stand-in for Google Play services' com.google.android.gms.location.places.PlacePhotoMetadata
// (play-services-places): one photo of a place, fetched with getScaledPhoto.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface PlacePhotoMetadata {
    CharSequence getAttributions();

    PendingResult<PlacePhotoResult> getScaledPhoto(GoogleApiClient client, int maxWidth, int maxHeight);
}
