// Part of the stand-in for Google Play services' fused location provider (not a class of the real
// library): what FusedLocationApi and GeofencingApi keep for one GoogleApiClient. Fixes come from
// android.location.LocationManager, or from setMockLocation while in mock mode.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class Fused {
    private static final Map<GoogleApiClient, Fused> ALL = new WeakHashMap<>();

    static synchronized Fused of(GoogleApiClient client) {
        Fused f = ALL.get(client);
        if (f == null) {
            f = new Fused(client.getContext());
            ALL.put(client, f);
        }
        return f;
    }

    /** A registered geofence with its PendingIntent; inside: the last fix lay in the circle. */
    static final class Fence {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        boolean inside;

        Fence(Geofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }

    final Context context;
    final LocationManager locationManager;
    final Map<LocationListener, android.location.LocationListener> listeners = new LinkedHashMap<>();
    final List<Fence> fences = new ArrayList<>();
    boolean mockMode;
    Location mockLocation;

    private Fused(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A fix for listener (or, with null, for every listener); then the geofences are checked. */
    void deliver(LocationListener listener, Location fix) {
        for (LocationListener l : listener != null ? List.of(listener) : new ArrayList<>(listeners.keySet())) {
            l.onLocationChanged(fix);
        }
        checkGeofences(fix);
    }

    /**
     * A fix inside a circle that the previous fix was outside of (every geofence starts outside)
     * is an enter, the reverse an exit. Each PendingIntent is sent once per transition with the
     * ids of the geofences that made it. Expired geofences are dropped.
     */
    private void checkGeofences(Location fix) {
        Map<PendingIntent, List<String>> enters = new LinkedHashMap<>();
        Map<PendingIntent, List<String>> exits = new LinkedHashMap<>();
        long now = SystemClock.elapsedRealtime();
        for (Iterator<Fence> it = fences.iterator(); it.hasNext(); ) {
            Fence f = it.next();
            Geofence g = f.geofence;
            if (g.expiresAt <= now) {
                it.remove();
                continue;
            }
            float[] distance = new float[1];
            Location.distanceBetween(g.latitude, g.longitude, fix.getLatitude(), fix.getLongitude(), distance);
            boolean inside = distance[0] <= g.radius;
            if (inside != f.inside) {
                f.inside = inside;
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                if ((g.transitionTypes & transition) != 0) {
                    Map<PendingIntent, List<String>> m = inside ? enters : exits;
                    m.computeIfAbsent(f.pendingIntent, k -> new ArrayList<>()).add(g.requestId);
                }
            }
        }
        send(enters, Geofence.GEOFENCE_TRANSITION_ENTER, fix);
        send(exits, Geofence.GEOFENCE_TRANSITION_EXIT, fix);
    }

    private void send(Map<PendingIntent, List<String>> byIntent, int transition, Location fix) {
        for (Map.Entry<PendingIntent, List<String>> e : byIntent.entrySet()) {
            Intent event = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, e.getValue().toArray(new String[0]))
                    .putExtra(GeofencingEvent.EXTRA_LOCATION, fix);
            try {
                e.getKey().send(context, 0, event);
            } catch (PendingIntent.CanceledException ex) {
                fences.removeIf(f -> f.pendingIntent.equals(e.getKey()));
            }
        }
    }
}
