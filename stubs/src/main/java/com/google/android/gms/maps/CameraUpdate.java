// Stand-in for the Google Maps SDK's CameraUpdate: the real class ships in play-services-maps,
// which is not on the class path. Records the requested move; the stand-in GoogleMap applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** The new camera target (the bounds' centre for a bounds update). */
    public LatLng getTarget() {
        return target;
    }

    /** The new zoom, or null when the update keeps the current zoom. */
    public Float getZoom() {
        return zoom;
    }
}
