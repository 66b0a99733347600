// Stand-in for Google Play services' com.google.android.gms.maps.model.Circle. GoogleMap makes
// circles and supplies remove.
package com.google.android.gms.maps.model;

public abstract class Circle {
    private final String id;
    private LatLng center;
    /**
     * Fixed at creation: no setRadius here, unlike Play services.
     */
    private final double radius;

    protected Circle(String id, CircleOptions options) {
        this.id = id;
        center = options.center;
        radius = options.radius;
    }

    public String getId() {
        return id;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public abstract void remove();
}
