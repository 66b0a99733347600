/*
 * The push's data string is read from the KEY_PUSH_DATA extra. On receipt it goes to
 * PushNotifications. On open it is stored as the opened data and the opened flag is raised, and in
 * both cases this happens before super runs.
 */
package com.jalderix.lo;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

/**
 * Hands Parse pushes to PushNotifications before Parse's default notification and opening.
 */
public class PushReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        PushNotifications.getInstance().handlePush(intent.getStringExtra(KEY_PUSH_DATA));
        super.onPushReceive(context, intent);
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        PushNotifications notifications = PushNotifications.getInstance();
        // The data is stored before the flag is raised, so the flag never stands without its data.
        notifications.setPushOpenedData(intent.getStringExtra(KEY_PUSH_DATA));
        notifications.setPushOpenedFlag(true);
        super.onPushOpen(context, intent);
    }
}
