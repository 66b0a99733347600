// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMapOptions: the options
// a MapFragment is created with. The stand-in map draws no controls, so there is nothing to turn off.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }
}
