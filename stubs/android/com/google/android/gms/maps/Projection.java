// Stand-in for Google Play services' com.google.android.gms.maps.Projection (play-services-maps):
// converts between map coordinates and view pixels for a camera and view size, in the Web
// Mercator projection (the world is 256dp wide at zoom 0 and doubles with each zoom level).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;

    private final int mWidth;
    private final int mHeight;
    private final double mWorld;
    private final double mCenterX;
    private final double mCenterY;

    Projection(CameraPosition camera, int width, int height, float density) {
        mWidth = width;
        mHeight = height;
        mWorld = worldSize(camera.zoom, density);
        mCenterX = x(camera.target.longitude);
        mCenterY = y(camera.target.latitude);
    }

    public Point toScreenLocation(LatLng point) {
        double dx = x(point.longitude) - mCenterX;
        // The shorter way round the world.
        if (dx > 0.5) dx -= 1;
        if (dx < -0.5) dx += 1;
        return new Point((int) Math.round(dx * mWorld + mWidth / 2.0),
                (int) Math.round((y(point.latitude) - mCenterY) * mWorld + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude(mCenterY + (point.y - mHeight / 2.0) / mWorld),
                mCenterX * 360.0 - 180.0 + (point.x - mWidth / 2.0) / mWorld * 360.0);
    }

    /** The bounds of the view; when the view is wider than the world it spans every longitude. */
    public VisibleRegion getVisibleRegion() {
        LatLng sw = fromScreenLocation(new Point(0, mHeight));
        LatLng ne = fromScreenLocation(new Point(mWidth, 0));
        if (mWidth >= mWorld) {
            sw = new LatLng(sw.latitude, -180);
            ne = new LatLng(ne.latitude, 180);
        }
        return new VisibleRegion(new LatLngBounds(sw, ne));
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double y(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
    }

    static double latitude(double y) {
        y = Math.max(0, Math.min(1, y));
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
