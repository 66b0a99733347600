/*
 * Links the clients of the bound service to LocationObserverService. The constructor wraps a
 * ServiceHandler in a Messenger, whose binder BGService returns from onBind, and starts binding to
 * LocationObserverService. The geofence, mock-location and location-config calls forward to that
 * service, or to its geofence manager, only after onServiceConnected has set mBound; before then
 * they do nothing. cleanup drops pending handler messages, stops the observer and unbinds.
 */
package com.jalderix.elion.bgservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

/**
 * for now this is responsible of handling:
 * <p/>
 * 1. LocationObserverService 2. GeofenceFilter 3. ServiceHandler - controller as singleton
 */

public class Controller {

    private LocationObserverService mService;
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            try {
                // The binder is matched by exact class name: it is either the service object
                // itself or its LocalBinder, from which getService returns the instance. Any other
                // binder leaves mBound false.
                if (LocationObserverService.class.getName().equals(service.getClass().getName())) {
                    mService = (LocationObserverService) service;
                    mBound = true;
                } else if (LocationObserverService.LocalBinder.class.getName().equals(service.getClass().getName())) {
                    LocationObserverService.LocalBinder binder = (LocationObserverService.LocalBinder) service;
                    mService = binder.getService();
                    mBound = true;
                } else {
                    Log.e(Config.TAG, "Controller cannot bound with LocationObserver!");
                }

                if (Config.logging) {
                    Log.i(Config.TAG, "Controller LocationObserver bound status " + mBound);
                }
            } catch (Exception ex) {
                // Exceptions such as a failed cast are logged and not rethrown, which leaves the
                // controller unbound.
                Log.e(Config.TAG, "Controller Exception with bounding: " + ex);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // mService keeps its old reference after a disconnect, but every forwarding method
            // checks mBound first.
            mBound = false;
        }
    };
    private boolean mBound = false;
    private Context context;
    private ServiceHandler handler;
    private final Messenger messenger;

    /**
     * Holds the shared instance for getForContext; BGService builds its own Controller with new,
     * which does not set this field.
     */
    private static Controller INSTANCE;

    public Controller(Context context) {
        this.context = context;
        this.handler = new ServiceHandler(this);
        this.messenger = new Messenger(this.handler);

        Intent intent = new Intent(context, LocationObserverService.class);
        // bindService is asynchronous, and BIND_AUTO_CREATE starts LocationObserverService if it
        // is not running; mService stays null until the connection callback runs.
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns the first controller created through this method; the context passed to any later
     * call is ignored.
     */
    public static Controller getForContext(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new Controller(context);
        }
        return INSTANCE;
    }

    public Context getContext() {
        return this.context;
    }

    public Handler getHandler() {
        return this.handler;
    }

    public void cleanup() {
        // Passing null removes every pending callback and message queued on this handler.
        this.handler.removeCallbacksAndMessages(null);

        if (mBound) {
            mService.stop();
        }
        context.unbindService(mConnection);
    }

    public void locationConfigHasChanged() {
        if (mBound) {
            mService.restartLocationRequestsAfterConfigChange();
        }
    }

    public IBinder getBinder() {
        return this.messenger.getBinder();
    }

    public void updatePollTimerInterval() {
    }

    public void addGeofences(Bundle data) {
        if (mBound) {
            mService.getGeofenceManager().addGeofences(data);
        }
    }

    public void removeGeofences() {
        if (mBound) {
            mService.getGeofenceManager().removeGeofences();
        }
    }

    public void removeGeofence(Bundle b) {
        String id = b.getString("id");
        if (mBound && id != null) {
            mService.getGeofenceManager().removeGeofence(id);
        } else {
            // This branch runs both when the bundle has no id and when the observer is not yet
            // bound.
            Log.e(Config.TAG, "ID not found in bundle.");
        }
    }

    void addMockLocations(Bundle data) {
        // getDoubleArray returns null when the key is absent or holds another type, and that case
        // is sent to the error log.
        double[] values = data.getDoubleArray("values");
        if (values != null) {
            if (mBound) {
                mService.setMockLocations(values, handler);
            }
        } else {
            Log.e(Config.TAG, "Could not set mock locations, value not found.");
        }

    }

}
