// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (play-services-maps).
// The stand-in map draws no my-location button; the setting is only kept.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mMyLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
