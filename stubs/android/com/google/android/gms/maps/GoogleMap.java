// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (play-services-maps).
// There are no map tiles: the map is a plain view that draws its polylines and markers over a
// plain background, keeps its camera (target, zoom) and listeners, and fires them as the real
// map does: the camera-change listener once the map is ready, when the view gets its size and
// after each camera move; the map-loaded callback once the view has a size. All of them later
// on the main thread. User gestures are not recognised; tests act as the user by calling the
// listeners the map holds (getOnMarkerClickListener() etc.).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapHost;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps no map type and draws no tiles, unlike the real GoogleMap.
 */
public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPoiClickListener {
        void onPoiClick(PointOfInterest poi);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final MapView mView;
    private final float mDensity;
    private final UiSettings mUiSettings = new UiSettings();
    private final ArrayList<Marker> mMarkers = new ArrayList<>();
    private final ArrayList<Polyline> mPolylines = new ArrayList<>();
    private Marker mInfoWindowMarker;
    private CameraPosition mCamera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    private boolean mMyLocationEnabled;
    private boolean mReady;
    private boolean mLoaded;

    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnPoiClickListener mOnPoiClickListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnMapLoadedCallback mOnMapLoadedCallback;
    private OnMyLocationButtonClickListener mOnMyLocationButtonClickListener;

    private final MapHost mHost = new MapHost() {
        @Override
        public void onShapeChanged() {
            mView.invalidate();
        }

        @Override
        public void onShapeRemoved(Object shape) {
            mMarkers.remove(shape);
            mPolylines.remove(shape);
            if (shape == mInfoWindowMarker) {
                mInfoWindowMarker = null;
            }
            mView.invalidate();
        }

        @Override
        public void onInfoWindowShown(Marker marker) {
            if (mInfoWindowMarker != null && mInfoWindowMarker != marker) {
                mInfoWindowMarker.hideInfoWindow();
            }
            mInfoWindowMarker = marker;
            mView.invalidate();
        }
    };

    GoogleMap(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        mView = new MapView(context);
    }

    View getView() {
        return mView;
    }

    /** Called by SupportMapFragment after it has handed the map to a ready callback. */
    void onReady() {
        if (!mReady) {
            mReady = true;
            postCameraChange();
            checkLoaded();
        }
    }

    private void checkLoaded() {
        if (mReady && !mLoaded && mView.getWidth() > 0 && mView.getHeight() > 0) {
            mLoaded = true;
            postMapLoaded();
        }
    }

    private void postMapLoaded() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnMapLoadedCallback != null) {
                    mOnMapLoadedCallback.onMapLoaded();
                }
            }
        });
    }

    private void postCameraChange() {
        final CameraPosition position = mCamera;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCameraChangeListener != null) {
                    mOnCameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    /**
     * Only tests call this listener. The real map shows the info window and centres the marker
     * when it returns false; this map never does.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnPoiClickListener(OnPoiClickListener listener) {
        mOnPoiClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    /** A callback set after the map has loaded is called at once (later, on the main thread). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mOnMapLoadedCallback = callback;
        if (mLoaded && callback != null) {
            postMapLoaded();
        }
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        // This listener is kept but never called, since nothing here reads it back. The real map
        // calls it when the my-location button is tapped.
        mOnMyLocationButtonClickListener = listener;
    }

    /** Test hook: the listener a tap on a marker goes to. */
    public OnMarkerClickListener getOnMarkerClickListener() {
        return mOnMarkerClickListener;
    }

    /** Test hook: the listener a tap on a point of interest goes to. */
    public OnPoiClickListener getOnPoiClickListener() {
        return mOnPoiClickListener;
    }

    /** Test hook: the listener a long press on the map goes to. */
    public OnMapLongClickListener getOnMapLongClickListener() {
        return mOnMapLongClickListener;
    }

    /** Test hook: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /**
     * There is no location-permission check. The real map throws SecurityException when location
     * permission is missing.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(), mDensity);
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.apply(mView.getWidth(), mView.getHeight(), mDensity);
        mCamera = new CameraPosition.Builder().target(position.target)
                .zoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom))).build();
        mView.invalidate();
        postCameraChange();
    }

    /** There are no animation frames: the camera ends where the animation would. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mHost);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mHost);
        mPolylines.add(polyline);
        mView.invalidate();
        return polyline;
    }

    private final class MapView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The visible region changes with the size.
            if (mReady) {
                postCameraChange();
            }
            checkLoaded();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xDA));
            Projection projection = getProjection();
            mPaint.setStyle(Paint.Style.STROKE);
            for (Polyline polyline : mPolylines) {
                Path path = new Path();
                List<LatLng> points = polyline.getPoints();
                for (int i = 0; i < points.size(); i++) {
                    Point p = projection.toScreenLocation(points.get(i));
                    if (i == 0) {
                        path.moveTo(p.x, p.y);
                    } else {
                        path.lineTo(p.x, p.y);
                    }
                }
                mPaint.setColor(polyline.getColor());
                mPaint.setStrokeWidth(polyline.getWidth());
                canvas.drawPath(path, mPaint);
            }
            ArrayList<Marker> markers = new ArrayList<>(mMarkers);
            Collections.sort(markers, new Comparator<Marker>() {
                @Override
                public int compare(Marker a, Marker b) {
                    return Float.compare(a.getZIndex(), b.getZIndex());
                }
            });
            // The info window goes over every other marker.
            if (mInfoWindowMarker != null && markers.remove(mInfoWindowMarker)) {
                markers.add(mInfoWindowMarker);
            }
            for (Marker marker : markers) {
                if (marker.getPosition() != null) {
                    Point p = projection.toScreenLocation(marker.getPosition());
                    marker.draw(canvas, p.x, p.y, mDensity, mPaint);
                }
            }
        }
    }
}
