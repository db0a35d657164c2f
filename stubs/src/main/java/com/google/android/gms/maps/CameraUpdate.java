// Stand-in for the Google Maps SDK's CameraUpdate: the real class ships in play-services-maps,
// which is not on the class path. Records the requested move; the stand-in GoogleMap applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** For tests: the new camera target (the bounds' centre for a bounds update). */
    public LatLng getTarget() {
        return bounds != null ? bounds.getCenter() : target;
    }

    /** For tests: the new zoom, or null when the update keeps the current zoom. */
    public Float getZoom() {
        return zoom;
    }

    /** For tests: the bounds to fit, or null when the update is not a bounds update. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    /** For tests: the padding of a bounds update, in pixels. */
    public int getPadding() {
        return padding;
    }

    @Override
    public String toString() {
        return "CameraUpdate{target=" + getTarget() + ", zoom=" + zoom + ", bounds=" + bounds
                + ", padding=" + padding + "}";
    }
}
