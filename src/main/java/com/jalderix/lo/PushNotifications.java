/*
 * Process-wide singleton that queues incoming push payloads and keeps the data of an opened push
 * for a bridge to collect. handlePush always queues a payload, and it sends an
 * "onPushNotification" callback only when a bridge and a nonzero callback id are set and the app
 * is flagged as in the foreground. The receiver then drains the queue with getPushData. Channel
 * subscription and the installation id go through the Parse SDK.
 */
package com.jalderix.lo;

import android.util.Log;

import com.parse.ParseInstallation;
import com.parse.ParsePush;

import java.util.ArrayList;

public class PushNotifications {

    private Bridge bridge;
    private final ArrayList<String> pushData = new ArrayList<String>();

    static PushNotifications instance;

    private int callbackId;
    private String pushOpenedData;
    private boolean pushOpenedFlag;
    private boolean appIsInForeground;

    private PushNotifications() {}

    /**
     * Created lazily on first use; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized PushNotifications getInstance() {
        if (instance == null) {
            instance = new PushNotifications();
        }
        return instance;
    }

    public synchronized void addPushData(String aPushData) {
        pushData.add(aPushData);
    }

    /**
     * Returns all queued payloads in arrival order and empties the queue, so each payload is
     * delivered once.
     */
    public synchronized String[] getPushData() {
        String[] data = pushData.toArray(new String[pushData.size()]);
        pushData.clear();
        return data;
    }

    public synchronized void setCallbackId(int aCallbackId) {
        callbackId = aCallbackId;
    }

    public synchronized void handlePush(String aPushData) {
        addPushData(aPushData);

        // A callbackId of 0 means no listener has been set; the payload still waits in the queue.
        if (bridge != null && callbackId != 0 && appIsInForeground()) {
            bridge.beginAsyncCallback(callbackId, new Object[]{"onPushNotification"});
        }
    }

    public synchronized void setPushOpenedData(String aPushData) {
        pushOpenedData = aPushData;
    }

    public synchronized void setPushOpenedFlag(boolean aPushOpenedFlag) {
        pushOpenedFlag = aPushOpenedFlag;
    }

    public synchronized String getPushOpenedData() {
        return pushOpenedData;
    }

    public synchronized boolean getPushOpenedFlag() {
        return pushOpenedFlag;
    }

    public void subscribeToChannel(String channel) {
        ParsePush.subscribeInBackground(channel);
    }

    /**
     * Returns the opened-push data and clears it, so a second call returns null until new data is
     * set.
     */
    public synchronized String getDeviceToken() {
        String openedData = getPushOpenedData();
        pushOpenedData = null;
        return openedData;
    }

    public void setBridge(Bridge aBridge) {
        bridge = aBridge;
    }

    /**
     * Returns null when the Parse lookup throws; the exception is only logged.
     */
    public String getInstallationId() {
        String installationId = null;

        try {
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            installationId = installation.getInstallationId();
        } catch (Exception e) {
            Log.d("liblo", "Exc: " + e + ", msg=" + e.getMessage());
        }

        return installationId;
    }

    public void setAppIsOnForeground(boolean value) {
        appIsInForeground = value;
    }

    public boolean appIsInForeground() {
        return appIsInForeground;
    }
}
