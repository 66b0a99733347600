/*
 * Starts, binds and messages a background service whose class is looked up by name at run time,
 * and reports connection changes to native code as onConnected and onDisconnected bridge
 * callbacks. Calls must follow the order start, then bind, then the send methods once onConnected
 * has arrived: bind needs the intent that start creates, and every send goes through the Messenger
 * made on connection. Each send puts its payload in a Bundle on a Message whose what field is one
 * of the constants below. stop unbinds before stopping the service. checkForLocationService stands
 * apart and offers the location settings when GPS is off.
 */
package com.jalderix.lo;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import java.util.HashMap;

/**
 * Helper class to implement:
 * - Start / stop service
 * - Bind / unbind
 * - Sending messages
 */
public class BGServiceConnection {
    /**
     * Message what codes, one for each kind of payload sent below.
     */
    public final static int CONFIG_BUNDLE = 1;
    public final static int GEOFENCE_LIST = 2;
    public final static int REMOVE_GEOFENCES = 3;
    public final static int REMOVE_GEOFENCE = 4;
    public final static int MOCK_LOCATIONS = 5;

    private LoActivity activity;

    private Messenger messenger = null;
    private Intent intent;
    private boolean bound;
    private Bridge bridge;
    private int callbackId;

    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder aService) {
            // The binder is wrapped in a Messenger so that later sends reach the service's
            // handler.
            messenger = new Messenger(aService);
            bound = true;

            bridge.beginAsyncCallback(callbackId,
                    new Object[]{"onConnected"});
        }

        public void onServiceDisconnected(ComponentName className) {
            // The Messenger is cleared here, and a reconnect creates a new one in
            // onServiceConnected.
            messenger = null;

            bridge.beginAsyncCallback(callbackId,
                    new Object[]{"onDisconnected"});
        }
    };

    public BGServiceConnection(final Bridge aBridge, final int aCallbackId) {
        bridge = aBridge;
        activity = aBridge.getActivity();
        callbackId = aCallbackId;
    }


    /**
     * Start bg service
     */
    public void start() throws Exception {
        // The class must be present at run time; otherwise Class.forName throws
        // ClassNotFoundException, which propagates out of start.
        Class bgServiceClass = Class.forName("com.jalderix.elion.bgservice.BGService");
        intent = new Intent(activity, bgServiceClass);
        activity.startService(intent);
    }

    /**
     * Stop bg service if running
     */
    public void stop() {
        unbind();
        if (intent != null) {
            activity.stopService(intent);
        }
    }

    /**
     * Starts connection to the bg service
     */
    public void bind() {
        // BIND_AUTO_CREATE creates the service if it is not running; bound is set right away,
        // before onServiceConnected, so unbind can also release a pending binding.
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    public void unbind() {
        // Does nothing until bind has set bound. The flag is cleared only here, because the binding
        // stays registered after onServiceDisconnected until it is unbound.
        if (bound) {
            activity.unbindService(connection);
            bound = false;
        }
    }

    /**
     * Helper to create an empty GeofenceList
     */
    public GeofenceList createGeofenceList() {
        return new GeofenceList();
    }

    public void setGeofences(GeofenceList l) throws RemoteException {
        Message msg = Message.obtain(null, GEOFENCE_LIST, 0, 0);
        Bundle bundle = new Bundle();
        // The list writes itself into the bundle as a parcelable list under its own key.
        l.addToBundle(bundle);
        msg.setData(bundle);
        messenger.send(msg);
    }

    /**
     * Remove all geofences from bgservice
     */
    public void removeGeofences() throws RemoteException {
        Message msg = Message.obtain(null, REMOVE_GEOFENCES, 0, 0);
        messenger.send(msg);
    }

    /**
     * Remove one geofence from bgservice
     */
    public void removeGeofence(String id) throws RemoteException {
        Message msg = Message.obtain(null, REMOVE_GEOFENCE, 0, 0);
        Bundle b = new Bundle();
        b.putString("id", id);
        msg.setData(b);
        messenger.send(msg);
    }


    /**
     * Send key-value message to bgservice(s)
     */
    public void sendMessage(final String[] keyValuePairs) throws RemoteException {
        Bundle bundle = new Bundle();

        // Reads the array as key, value pairs; with an odd length the last element is ignored,
        // e.g. {"a","1","b"} sends only a=1.
        for (int i = 0; i + 1 < keyValuePairs.length; i+=2) {
            bundle.putString(keyValuePairs[i], keyValuePairs[i+1]);
        }

        Message msg = Message.obtain(null, CONFIG_BUNDLE, 0, 0);
        msg.setData(bundle);
        messenger.send(msg);
    }

    /**
     * Set mockLocations to service
     */
    public void setMockLocations(double[] values) throws RemoteException {
        Bundle b = new Bundle();
        // The array is sent unchanged under the key "values".
        b.putDoubleArray("values", values);
        Message msg = Message.obtain(null, MOCK_LOCATIONS, 0, 0);
        msg.setData(b);
        messenger.send(msg);
    }


    /**
     * Checks if location service is enabled and guides user to location settings if not
     */
    public void checkForLocationService(Bridge b, String[] keyvalues) {
         final HashMap<String, String> texts = new HashMap<String, String>() {
             String get(String key) {
                 String v = super.get(key);
                 if (v == null) {
                     v = "";
                 }

                 return v;
             }
         };

         // Uses the same pair rule as sendMessage; the texts supply the dialog's title, message
         // and button labels under the keys title, message, yes and no.
         for (int i = 0; i + 1 < keyvalues.length; i+=2) {
             texts.put(keyvalues[i], keyvalues[i+1]);
         }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Runs on the UI thread because it builds and shows a dialog.
                final LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

                // Only the GPS provider is checked, so the dialog appears even when network
                // location is on.
                if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(texts.get("title"));
                    builder.setMessage(texts.get("message"));
                    builder.setPositiveButton(texts.get("yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Yes opens the system location settings; no has no listener and only
                            // closes the dialog.
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
                    builder.setNegativeButton(texts.get("no"), null);
                    builder.create().show();
                }
            }
        });

    }
}
