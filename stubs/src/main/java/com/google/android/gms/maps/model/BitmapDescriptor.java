// Stand-in for the Google Maps SDK's BitmapDescriptor: the real class ships in
// play-services-maps, which is not on the class path. A marker icon; the stand-in draws nothing,
// so it keeps no bitmap.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
