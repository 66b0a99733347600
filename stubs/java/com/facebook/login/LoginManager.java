// Stand-in for the Facebook SDK's com.facebook.login.LoginManager: starts the Facebook login
// screen for a result; CallbackManager.onActivityResult reads that result.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 0xface;
    /** The login screen's intent: this action, com.facebook.FacebookActivity, EXTRA_PERMISSIONS. */
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    /** Its result: the access token on success, or an error message. */
    public static final String EXTRA_ACCESS_TOKEN = "com.facebook.login.ACCESS_TOKEN";
    public static final String EXTRA_ERROR = "com.facebook.login.ERROR";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("The SDK has not been initialized, call FacebookSdk.sdkInitialize first");
        }
        activity.startActivityForResult(new Intent(ACTION_LOGIN)
                .setClassName(activity, "com.facebook.FacebookActivity")
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions)), REQUEST_CODE);
    }
}
