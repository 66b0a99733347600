// Stand-in for Google Play services' com.google.android.gms.location.GeofencingApi: keeps the
// geofences with their PendingIntent; every fix FusedLocationApi delivers for the same client is
// checked against them (see Fused), and an enter or exit sends the PendingIntent with the extras
// GeofencingEvent.fromIntent reads.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class GeofencingApi {
    GeofencingApi() {
    }

    /** A geofence replaces one with the same request id. */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                              PendingIntent pendingIntent) {
        Fused f = Fused.of(client);
        for (Geofence g : request.geofences) {
            f.fences.removeIf(fence -> fence.geofence.requestId.equals(g.requestId));
            f.fences.add(new Fused.Fence(g, pendingIntent));
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        Fused.of(client).fences.removeIf(fence -> fence.pendingIntent.equals(pendingIntent));
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        Fused.of(client).fences.removeIf(fence -> requestIds.contains(fence.geofence.requestId));
        return new PendingResult<>(Status.SUCCESS);
    }
}
