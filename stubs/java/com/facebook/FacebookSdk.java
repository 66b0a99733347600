// Stand-in for the Facebook SDK's com.facebook.FacebookSdk.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context context;

    /**
     * Only keeps the context, unlike the SDK, which also loads its settings.
     */
    public static synchronized void sdkInitialize(Context applicationContext) {
        context = applicationContext;
    }

    public static synchronized boolean isInitialized() {
        return context != null;
    }
}
