// Stand-in for Google Play services' com.google.android.gms.location.places.Places
// (play-services-places). There is no Google Places service here: GeoDataApi answers from the
// places registered with register(...) (by a test or by the start), never from built-in data.
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Places {

    public static final GeoDataApi GeoDataApi = new RegisteredGeoDataApi();

    /**
     * Real Places asks a Google service; this process-wide map keeps its places until clear().
     */
    private static final LinkedHashMap<String, RegisteredPlace> sPlaces = new LinkedHashMap<>();

    /**
     * Makes a place known to GeoDataApi, replacing one with the same id. phoneNumber and
     * websiteUri may be null; the place gets photoCount placeholder photos (solid colours).
     */
    public static void register(String placeId, String name, String address, LatLng latLng,
                                String phoneNumber, Uri websiteUri, int photoCount) {
        synchronized (sPlaces) {
            sPlaces.put(placeId, new RegisteredPlace(placeId, name, address, latLng, phoneNumber,
                    websiteUri, photoCount));
        }
    }

    /** Forgets every registered place. */
    public static void clear() {
        synchronized (sPlaces) {
            sPlaces.clear();
        }
    }

    static RegisteredPlace find(String placeId) {
        synchronized (sPlaces) {
            return sPlaces.get(placeId);
        }
    }

    static List<RegisteredPlace> all() {
        synchronized (sPlaces) {
            return new ArrayList<>(sPlaces.values());
        }
    }
}
