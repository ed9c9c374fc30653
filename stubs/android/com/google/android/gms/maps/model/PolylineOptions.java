// Stand-in for Google Play services' com.google.android.gms.maps.model.PolylineOptions
// (play-services-maps): what GoogleMap.addPolyline draws.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;

public final class PolylineOptions {
    final ArrayList<LatLng> mPoints = new ArrayList<>();
    float mWidth = 10f;
    int mColor = Color.BLACK;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    /** Lines are drawn straight on the flat map either way. */
    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }
}
