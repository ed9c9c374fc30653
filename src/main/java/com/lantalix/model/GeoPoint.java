/*
 * Holds a coordinate pair, converts it to a Google Maps LatLng, and parcels it as two doubles.
 */
package com.lantalix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * A latitude/longitude pair as the server and Google send it (json keys lat and lng).
 */
public class GeoPoint implements Parcelable {
    public double lat;
    public double lng;

    /**
     * Leaves both coordinates at 0.0 until the fields are set.
     */
    public GeoPoint() {
    }

    public GeoPoint(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public GeoPoint(Parcel parcel) {
        lat = parcel.readDouble();
        lng = parcel.readDouble();
    }

    public LatLng toLatLng() {
        return new LatLng(lat, lng);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here, lat then lng, must match the reads in GeoPoint(Parcel); swapping one
        // side swaps the coordinates.
        dest.writeDouble(lat);
        dest.writeDouble(lng);
    }

    /**
     * The platform looks up this field to rebuild GeoPoints, e.g. from an intent extra.
     */
    public static final Creator<GeoPoint> CREATOR = new Creator<GeoPoint>() {

        @Override
        public GeoPoint createFromParcel(Parcel source) {
            return new GeoPoint(source);
        }

        @Override
        public GeoPoint[] newArray(int size) {
            return new GeoPoint[size];
        }
    };
}
