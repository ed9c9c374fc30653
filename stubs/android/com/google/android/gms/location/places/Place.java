// Stand-in for Google Play services' com.google.android.gms.location.places.Place
// (play-services-places): a place's details.
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Locale;

/**
 * The real Place also gives rating, price level and place types.
 */
public interface Place {
    String getId();

    CharSequence getName();

    LatLng getLatLng();

    CharSequence getAddress();

    CharSequence getPhoneNumber();

    Uri getWebsiteUri();

    LatLngBounds getViewport();

    Locale getLocale();
}
