// Part of the Google Play services maps stand-in (play-services-maps); no counterpart in the
// real library's API. Markers and polylines tell the map that shows them about their changes
// through it, so the map can redraw and keep its list.
package com.google.android.gms.maps.model;

public interface MapHost {
    void onShapeChanged();

    void onShapeRemoved(Object shape);

    void onInfoWindowShown(Marker marker);
}
