// Stand-in for Google Play services' com.google.android.gms.maps.model.LatLng (play-services-maps):
// a point in degrees; latitude is clamped to [-90, 90], longitude wrapped into [-180, 180].
package com.google.android.gms.maps.model;

/**
 * Equality here is identity, unlike the real LatLng, which compares by value.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        if (longitude < -180.0 || longitude > 180.0) {
            longitude = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        }
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
