// Stand-in for Google Play services' com.google.android.gms.maps.MapsInitializer
// (play-services-maps). The stand-in map needs no set-up, so this always succeeds (0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
