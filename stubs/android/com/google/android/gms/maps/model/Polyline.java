// Stand-in for Google Play services' com.google.android.gms.maps.model.Polyline
// (play-services-maps): a line on the map, drawn by the map that added it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final MapHost mHost;
    private final ArrayList<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;

    /** Made by the map stand-in's addPolyline. */
    public Polyline(PolylineOptions options, MapHost host) {
        mHost = host;
        mPoints = new ArrayList<>(options.mPoints);
        mWidth = options.mWidth;
        mColor = options.mColor;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public float getWidth() {
        return mWidth;
    }

    public int getColor() {
        return mColor;
    }

    public void remove() {
        mHost.onShapeRemoved(this);
    }
}
