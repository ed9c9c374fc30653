// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (play-services-maps):
// a camera move, made by CameraUpdateFactory and applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition mPosition;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        mPosition = position;
        mBounds = bounds;
        mPadding = padding;
    }

    /**
     * The camera after this update on a view of the given size. Bounds are fitted into the view
     * less the padding on each side, which needs a laid-out view as with the real map.
     */
    CameraPosition apply(int width, int height, float density) {
        if (mPosition != null) {
            return mPosition;
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("the map view has no size yet");
        }
        double west = Projection.x(mBounds.southwest.longitude);
        double lngSpan = Projection.x(mBounds.northeast.longitude) - west;
        if (lngSpan < 0) lngSpan += 1;
        double north = Projection.y(mBounds.northeast.latitude);
        double latSpan = Projection.y(mBounds.southwest.latitude) - north;
        double w = Math.max(1, width - 2 * mPadding);
        double h = Math.max(1, height - 2 * mPadding);
        double zoomX = lngSpan > 0 ? Math.log(w / Projection.worldSize(0, density) / lngSpan) / Math.log(2) : Double.MAX_VALUE;
        double zoomY = latSpan > 0 ? Math.log(h / Projection.worldSize(0, density) / latSpan) / Math.log(2) : Double.MAX_VALUE;
        LatLng center = new LatLng(Projection.latitude(north + latSpan / 2),
                (west + lngSpan / 2) * 360.0 - 180.0);
        return new CameraPosition.Builder().target(center).zoom((float) Math.min(zoomX, zoomY)).build();
    }
}
