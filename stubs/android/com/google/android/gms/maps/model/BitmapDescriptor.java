// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor
// (play-services-maps): a marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
