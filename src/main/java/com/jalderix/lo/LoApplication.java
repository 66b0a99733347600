/*
 * Sets up process-wide state when the application starts: it keeps the application context for
 * static access and reads the raw "config" properties resource. When that resource holds a
 * non-empty APP_ID and CLIENT_KEY, it initializes Parse push notifications and registers the
 * current installation. Background services are started afterwards, whether or not that setup
 * succeeded.
 */
package com.jalderix.lo;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class  LoApplication extends Application {

    private static final String TAG = "liblo";
    /**
     * Set in onCreate, which Android runs before any activity is created, so getAppContext returns
     * null only before that point.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        try {
            Properties properties = getProperties();
            String APP_ID = properties.getProperty("APP_ID");
            String CLIENT_KEY = properties.getProperty("CLIENT_KEY");
            String SERVER_URL = properties.getProperty("SERVER_URL");

            // Parse is skipped silently unless both keys are present and non-empty; SERVER_URL is
            // passed on without any check.
            if (APP_ID != null && CLIENT_KEY != null && !APP_ID.isEmpty() && !CLIENT_KEY.isEmpty()) {
                // Initialize Parse push notification service

                Parse.initialize(new Parse.Configuration.Builder(this)
                        .applicationId(APP_ID)
                        .clientKey(CLIENT_KEY)
                        .server(SERVER_URL)
                        .build()
                );

                ParseInstallation.getCurrentInstallation().saveEventually(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            Log.e(TAG, "Error while calling ParseInstallation.saveEventually: " + e.getMessage(), e);
                        }
                        Log.i(TAG, "Successfully registered to parse push notification service");
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while initializing parse push notification service.");
            Log.e(TAG, e.getMessage(), e);
        }
        
        // This call sits outside the try, so it still runs when the config resource is missing or
        // Parse setup throws.
        Utils.startBackgroundServices(context);

    }

    public static Context getAppContext() {
        return context;
    }

    private Properties getProperties() throws IOException {
        // getIdentifier returns 0 when the config resource does not exist, so openRawResource then
        // throws, and onCreate's catch logs the error.
        int id = getResources().getIdentifier("config", "raw", getPackageName());
        InputStream inputStream = getResources().openRawResource(id);
        Properties properties = new Properties();
        try {
            properties.load(inputStream);
        } finally {
            inputStream.close();
        }
        return properties;
    }
}
