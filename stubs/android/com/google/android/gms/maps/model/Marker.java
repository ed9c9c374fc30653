// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (play-services-maps):
// an icon on the map, drawn by the map that added it. Equality is identity (markers are map keys).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class Marker {
    private final MapHost mHost;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private float mAnchorU;
    private float mAnchorV;
    private float mZIndex;
    private final String mTitle;
    private Object mTag;
    private boolean mInfoWindowShown;

    /** Made by the map stand-in's addMarker. */
    public Marker(MarkerOptions options, MapHost host) {
        mHost = host;
        mPosition = options.mPosition;
        mIcon = options.mIcon;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
        mZIndex = options.mZIndex;
        mTitle = options.mTitle;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
        mHost.onShapeChanged();
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mHost.onShapeChanged();
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        mHost.onShapeChanged();
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
        mHost.onShapeChanged();
    }

    /** Shows the title above the marker; the map shows one info window at a time. */
    public void showInfoWindow() {
        mInfoWindowShown = true;
        mHost.onInfoWindowShown(this);
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
        mHost.onShapeChanged();
    }

    public void remove() {
        mHost.onShapeRemoved(this);
    }

    /**
     * Draws the marker with its anchor at (x, y), for the map stand-in's view. A marker without
     * an icon bitmap is a plain red dot.
     */
    public void draw(Canvas canvas, float x, float y, float density, Paint paint) {
        Bitmap bitmap = mIcon == null ? null : mIcon.mBitmap;
        float top;
        if (bitmap != null) {
            float left = x - mAnchorU * bitmap.getWidth();
            top = y - mAnchorV * bitmap.getHeight();
            canvas.drawBitmap(bitmap, left, top, paint);
        } else {
            float r = 8 * density;
            float cy = y - (mAnchorV - 0.5f) * 2 * r;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(0xDB, 0x44, 0x37));
            canvas.drawCircle(x, cy, r, paint);
            top = cy - r;
        }
        if (mInfoWindowShown && mTitle != null) {
            paint.setTextSize(14 * density);
            float pad = 6 * density;
            float width = paint.measureText(mTitle) + 2 * pad;
            float height = paint.getTextSize() + 2 * pad;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(x - width / 2, top - height, x + width / 2, top, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(mTitle, x - width / 2 + pad, top - pad - paint.descent(), paint);
        }
    }
}
