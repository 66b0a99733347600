// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest: priority and
// interval of a FusedLocationApi.requestLocationUpdates call.
package com.google.android.gms.location;

public final class LocationRequest {
    /** Served by LocationManager.GPS_PROVIDER. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /** Served by LocationManager.NETWORK_PROVIDER. */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** The minimum time between fixes handed to LocationManager.requestLocationUpdates. */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /** LocationManager has no separate fastest interval: updates come at the interval. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
