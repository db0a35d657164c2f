// Stand-in for the Google Maps SDK's CameraPosition: the real class ships in play-services-maps,
// which is not on the class path. Only the camera's target and zoom, as the stand-in GoogleMap
// keeps them.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
