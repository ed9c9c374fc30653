// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions
// (play-services-maps): what GoogleMap.addMarker draws.
package com.google.android.gms.maps.model;

/**
 * Only position, icon, anchor, z-index and title exist here; the real class has more options, such
 * as snippet.
 */
public final class MarkerOptions {
    LatLng mPosition;
    BitmapDescriptor mIcon;
    float mAnchorU = 0.5f;
    float mAnchorV = 1.0f;
    float mZIndex;
    String mTitle;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }
}
