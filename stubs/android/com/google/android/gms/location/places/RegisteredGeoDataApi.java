// Part of the stand-in for Google Play services' Places API (play-services-places): the
// GeoDataApi that answers from the places registered with Places.register.
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class RegisteredGeoDataApi implements GeoDataApi {

    @Override
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
        // The client is not used and the status is always SUCCESS. Ids that are not registered are
        // left out, so the buffer may hold fewer places than ids. The real API asks the Google
        // Places service instead.
        return new PlacesPendingResult<PlaceBuffer>() {
            @Override
            PlaceBuffer compute() {
                ArrayList<Place> found = new ArrayList<>();
                for (String id : placeIds) {
                    RegisteredPlace place = Places.find(id);
                    if (place != null) {
                        found.add(place);
                    }
                }
                return new PlaceBuffer(SUCCESS, found);
            }
        };
    }

    /** An unknown place has no photos. */
    @Override
    public PendingResult<PlacePhotoMetadataResult> getPlacePhotos(GoogleApiClient client, final String placeId) {
        return new PlacesPendingResult<PlacePhotoMetadataResult>() {
            @Override
            PlacePhotoMetadataResult compute() {
                RegisteredPlace place = Places.find(placeId);
                List<PlacePhotoMetadata> photos = place == null
                        ? Collections.<PlacePhotoMetadata>emptyList() : place.photos();
                return new PlacePhotoMetadataResult(SUCCESS, new PlacePhotoMetadataBuffer(photos));
            }
        };
    }

    /**
     * Suggests the registered places whose name or address contains the query, ignoring case, in
     * the order they were registered. The bounds only bias the real service's ranking, so they do
     * not filter here.
     */
    @Override
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            final String query, LatLngBounds bounds, AutocompleteFilter filter) {
        return new PlacesPendingResult<AutocompletePredictionBuffer>() {
            @Override
            AutocompletePredictionBuffer compute() {
                // Example: " Park " becomes "park". A place named "Central Park" matches at 8, so
                // its primary text is styled from 8 to 12. An address without "park" gives index
                // -1 and stays plain. A blank or null query gives no suggestions.
                String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
                ArrayList<AutocompletePrediction> predictions = new ArrayList<>();
                if (!q.isEmpty()) {
                    for (RegisteredPlace place : Places.all()) {
                        String name = place.getName() == null ? "" : place.getName().toString();
                        String address = place.getAddress() == null ? "" : place.getAddress().toString();
                        int inName = name.toLowerCase(Locale.ROOT).indexOf(q);
                        int inAddress = address.toLowerCase(Locale.ROOT).indexOf(q);
                        if (inName >= 0 || inAddress >= 0) {
                            predictions.add(new Prediction(place.getId(), name, inName, address,
                                    inAddress, q.length()));
                        }
                    }
                }
                return new AutocompletePredictionBuffer(SUCCESS, predictions);
            }
        };
    }

    private static final class Prediction implements AutocompletePrediction {
        private final String mPlaceId;
        private final String mPrimary;
        private final int mPrimaryMatch;
        private final String mSecondary;
        private final int mSecondaryMatch;
        private final int mMatchLength;

        Prediction(String placeId, String primary, int primaryMatch, String secondary,
                   int secondaryMatch, int matchLength) {
            mPlaceId = placeId;
            mPrimary = primary;
            mPrimaryMatch = primaryMatch;
            mSecondary = secondary;
            mSecondaryMatch = secondaryMatch;
            mMatchLength = matchLength;
        }

        @Override
        public CharSequence getPrimaryText(CharacterStyle matchStyle) {
            return styled(mPrimary, mPrimaryMatch, matchStyle);
        }

        @Override
        public CharSequence getSecondaryText(CharacterStyle matchStyle) {
            return styled(mSecondary, mSecondaryMatch, matchStyle);
        }

        @Override
        public String getPlaceId() {
            return mPlaceId;
        }

        private CharSequence styled(String text, int match, CharacterStyle matchStyle) {
            SpannableString s = new SpannableString(text);
            if (match >= 0 && matchStyle != null) {
                s.setSpan(matchStyle, match, Math.min(match + mMatchLength, text.length()),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return s;
        }
    }
}
