// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker. GoogleMap makes
// markers and supplies remove and showInfoWindow.
package com.google.android.gms.maps.model;

/**
 * Abstract here, with remove and showInfoWindow left to the map, while the library's Marker is a
 * final class.
 */
public abstract class Marker {
    private final String id;
    private LatLng position;
    private final String title;
    private final String snippet;
    private final boolean visible;

    protected Marker(String id, MarkerOptions options) {
        this.id = id;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        visible = options.visible;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isVisible() {
        return visible;
    }

    public abstract void remove();

    public abstract void showInfoWindow();
}
