// Stand-in for the Google Maps SDK's BitmapDescriptor: the real class ships in
// play-services-maps, which is not on the class path. Just holds the marker's bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** For tests: the bitmap this icon was made from. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
