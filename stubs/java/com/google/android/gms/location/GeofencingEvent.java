// Stand-in for Google Play services' com.google.android.gms.location.GeofencingEvent: reads back
// the extras GeofencingApi puts on the Intent it sends through a geofence's PendingIntent. A test
// can fake an event with an Intent carrying these extras.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    /** int, Geofence.GEOFENCE_TRANSITION_*; an intent without it carries no geofencing event. */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    /** String[] of the triggering geofences' request ids. */
    public static final String EXTRA_GEOFENCE_IDS = "com.google.android.gms.location.EXTRA_GEOFENCE_IDS";
    /** Location, the fix that triggered the transition. */
    public static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_LOCATION";
    /** int, an error code instead of a transition (-1 or missing: no error). */
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(EXTRA_TRANSITION) || intent.hasExtra(EXTRA_ERROR_CODE))) {
            return null;
        }
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return getErrorCode() != -1;
    }

    public int getErrorCode() {
        return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra(EXTRA_LOCATION);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> list = new ArrayList<>();
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            for (String id : ids) {
                list.add(new Geofence(id));
            }
        }
        return list;
    }
}
