// Stand-in for Google Play services' com.google.android.gms.location.Geofence: a circle with its
// request id, the transitions to report and an expiry.
package com.google.android.gms.location;

import android.os.SystemClock;

public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    /**
     * Fused never reports this transition; Play services sends dwell events.
     */
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1;

    final String requestId;
    double latitude, longitude;
    float radius;
    int transitionTypes;
    long expiresAt = Long.MAX_VALUE; // SystemClock.elapsedRealtime() time

    Geofence(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public static final class Builder {
        private String requestId;
        private double latitude, longitude;
        private float radius;
        private int transitionTypes;
        private long duration = NEVER_EXPIRE;

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /** Milliseconds from build() on, or NEVER_EXPIRE. */
        public Builder setExpirationDuration(long duration) {
            this.duration = duration;
            return this;
        }

        /**
         * Missing request id, region or transitions pass unchecked here, whereas the Play services
         * builder throws IllegalArgumentException.
         */
        public Geofence build() {
            Geofence g = new Geofence(requestId);
            g.latitude = latitude;
            g.longitude = longitude;
            g.radius = radius;
            g.transitionTypes = transitionTypes;
            if (duration >= 0) {
                g.expiresAt = SystemClock.elapsedRealtime() + duration;
            }
            return g;
        }
    }
}
