// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: connect()
// answers on the main looper with onConnected when Google Play services is installed, else with
// onConnectionFailed(SERVICE_MISSING).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        public Builder addApi(Api<?> api) {
            client.options.put(api, null);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            client.options.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListeners.add(listener);
            return this;
        }

        /**
         * Accepts a client with no API added, whereas the library's build() throws
         * IllegalArgumentException.
         */
        public GoogleApiClient build() {
            return client;
        }
    }

    private final Context context;
    private final Map<Api<?>, Object> options = new HashMap<>();
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean connecting;

    private final Runnable answer = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            // Decides only by whether the package is installed, without binding to Google Play
            // services as the library does.
            int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (code == ConnectionResult.SUCCESS) {
                connected = true;
                for (ConnectionCallbacks c : new ArrayList<>(callbacks)) {
                    c.onConnected(null);
                }
            } else {
                for (OnConnectionFailedListener l : new ArrayList<>(failedListeners)) {
                    l.onConnectionFailed(new ConnectionResult(code, null));
                }
            }
        }
    };

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** The options the client was built with for api (stand-in glue for the APIs' stand-ins). */
    @SuppressWarnings("unchecked")
    public <O> O getOptions(Api<O> api) {
        return (O) options.get(api);
    }

    public void connect() {
        if (!connected && !connecting) {
            connecting = true;
            handler.post(answer);
        }
    }

    /**
     * Ignores signInMode and acts as connect(), unlike the library, which honours the mode.
     */
    public void connect(int signInMode) {
        connect();
    }

    public void disconnect() {
        handler.removeCallbacks(answer);
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
