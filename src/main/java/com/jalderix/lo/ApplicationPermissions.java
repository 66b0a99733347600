/*
 * Checks and requests the fixed set of runtime permissions the app needs: contacts, fine and
 * coarse location, and writing to external storage. ensureRequiredPermissionsForActivity asks for
 * all of them under APPLICATION_PERMISSION_REQUEST only when at least one is missing. hasGranted
 * judges the grant results the activity receives back for that request.
 */
package com.jalderix.lo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationPermissions {

    /**
     * Request code passed to requestPermissions; match it in the activity's result callback before
     * passing the results to hasGranted.
     */
    public static final int APPLICATION_PERMISSION_REQUEST = 100;

    // Keep track of the permissions we need.
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final List<String> REQUIRED_PERMISSIONS_LIST = new ArrayList<>(Arrays.asList(REQUIRED_PERMISSIONS));

    private static boolean hasPermission(Context context, String p) {
        return ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first permission not granted, so it returns true only when every listed
     * permission is held.
     */
    public static boolean hasNeededPermissionsForContext(Context context) {
        for (String permission : REQUIRED_PERMISSIONS_LIST) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static void ensureRequiredPermissionsForActivity(Activity activity) {
        if (!hasNeededPermissionsForContext(activity)) {
            // Asks for the whole array, including permissions already granted.
            ActivityCompat.requestPermissions(activity, REQUIRED_PERMISSIONS, APPLICATION_PERMISSION_REQUEST);
        }
    }

    /**
     * True unless some entry is PERMISSION_DENIED, so an empty array yields true.
     */
    public static boolean hasGranted(int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }
}
