// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi:
// hands on to android.location.LocationManager (GPS_PROVIDER for PRIORITY_HIGH_ACCURACY, else
// NETWORK_PROVIDER). In mock mode only setMockLocation's fixes reach the listeners and the last
// mock fix is the last location.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    /** The newest last known fix of the enabled providers (the last mock fix in mock mode). */
    public Location getLastLocation(GoogleApiClient client) {
        Fused f = Fused.of(client);
        if (f.mockMode) {
            return f.mockLocation;
        }
        Location last = null;
        for (String provider : f.locationManager.getProviders(true)) {
            Location l = f.locationManager.getLastKnownLocation(provider);
            if (l != null && (last == null || l.getTime() > last.getTime())) {
                last = l;
            }
        }
        return last;
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        final Fused f = Fused.of(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener l = fix -> {
            if (!f.mockMode) {
                f.deliver(listener, fix);
            }
        };
        f.listeners.put(listener, l);
        f.locationManager.requestLocationUpdates(request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                        ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
                request.interval, 0, l, Looper.getMainLooper());
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Fused f = Fused.of(client);
        android.location.LocationListener l = f.listeners.remove(listener);
        if (l != null) {
            f.locationManager.removeUpdates(l);
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<Status> setMockMode(GoogleApiClient client, boolean isMockMode) {
        Fused f = Fused.of(client);
        f.mockMode = isMockMode;
        f.mockLocation = null;
        return new PendingResult<>(Status.SUCCESS);
    }

    /** Hands the fix to every registered listener and checks the geofences; fails outside mock mode. */
    public PendingResult<Status> setMockLocation(GoogleApiClient client, Location mockLocation) {
        Fused f = Fused.of(client);
        if (!f.mockMode) {
            return new PendingResult<>(new Status(13, "not in mock mode"));
        }
        f.mockLocation = mockLocation;
        f.deliver(null, mockLocation);
        return new PendingResult<>(Status.SUCCESS);
    }
}
