// Stand-in for the Google Maps SDK's BitmapDescriptorFactory: the real class ships in
// play-services-maps, which is not on the class path. Only fromBitmap, which the app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor();
    }
}
