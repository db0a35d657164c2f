// Stand-in for the Google Maps SDK's Circle: the real class ships in play-services-maps, which is
// not on the class path. Holds what it was added with; remove() takes it off the map's list.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final CircleOptions options;
    private final Collection<Circle> owner;

    /** Made by the stand-in GoogleMap.addCircle; owner is the map's list of circles. */
    public Circle(CircleOptions options, Collection<Circle> owner) {
        this.options = options;
        this.owner = owner;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public void remove() {
        owner.remove(this);
    }
}
