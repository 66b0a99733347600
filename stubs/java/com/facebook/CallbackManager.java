// Stand-in for the Facebook SDK's com.facebook.CallbackManager: turns the result of the login
// screen that LoginManager started into a call on the registered callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
    private FacebookCallback<LoginResult> login;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Used by LoginManager.registerCallback. */
    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        login = callback;
    }

    /**
     * For LoginManager.REQUEST_CODE: RESULT_CANCELED is onCancel, RESULT_OK with
     * LoginManager.EXTRA_ACCESS_TOKEN is onSuccess with that token, anything else is onError with
     * the message in LoginManager.EXTRA_ERROR. Returns false for results that are not the login's.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || login == null) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra(LoginManager.EXTRA_ACCESS_TOKEN);
        String error = data == null ? null : data.getStringExtra(LoginManager.EXTRA_ERROR);
        if (resultCode == Activity.RESULT_CANCELED) {
            login.onCancel();
        } else if (resultCode == Activity.RESULT_OK && token != null) {
            login.onSuccess(new LoginResult(new AccessToken(token)));
        } else {
            login.onError(new FacebookException(error != null ? error : "Login failed"));
        }
        return true;
    }
}
