/*
 * Starts the app's three background services, and restarts the phone-state and location services
 * only when they were running.
 */
package com.jalderix.lo;

import android.content.Context;
import android.content.Intent;

import com.jalderix.elion.bgservice.BGService;
import com.jalderix.elion.bgservice.LocationObserverService;
import com.jalderix.elion.bgservice.service.PhoneStateDataService;

public class Utils {
    public static void startBackgroundServices(Context context) {
        context.startService(new Intent(context, BGService.class));
        context.startService(new Intent(context, PhoneStateDataService.class));
        context.startService(new Intent(context, LocationObserverService.class));
    }

    public static void restartBackgroundService(Context context) {
        Intent phoneStateServiceIntent = new Intent(context, PhoneStateDataService.class);
        // stopService returns true only if the service was running, so a stopped service is not
        // started here; BGService is not touched.
        if (context.stopService(phoneStateServiceIntent))
            context.startService(phoneStateServiceIntent);

        Intent locationServiceIntent = new Intent(context, LocationObserverService.class);
        if (context.stopService(locationServiceIntent))
            context.startService(locationServiceIntent);
    }
}
