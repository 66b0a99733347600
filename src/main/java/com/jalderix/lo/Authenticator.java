/*
 * Drives single sign-on login and logout through the activity's SSO session, and reports the
 * outcome to native code as bridge callbacks under one callbackId. authenticate moves to the UI
 * thread and restores the account whose uuid was saved in the activity's private preferences. It
 * then launches a login or upgrade intent via showIntent, and the listener built for that intent
 * turns the result into an onAuthCancel or onReceiveToken callback, or into an error dialog whose
 * dismissal starts a new login. The uuid stored under SSO_UUID is the shared state: it is saved
 * after a successful non-strong login, read as the previous and current profile, and removed on
 * logout.
 */
package com.jalderix.lo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import ee.meldalio.sso.auth.AuthOptions;
import ee.meldalio.sso.auth.Session;

import java.util.ArrayList;
import java.util.List;

public class Authenticator {

    private static final String TAG = "liblo";
    /**
     * Preferences key for the uuid of the last signed-in profile, kept in the activity's
     * MODE_PRIVATE preferences.
     */
    public static final String SSO_UUID = "sso_uuid";

    private final LoActivity activity;

    /**
     * Uuid that was stored before the current authentication began; performAuthentication sets it,
     * and it is sent as the third token-event parameter, or "" when nothing was stored.
     */
    private String prevProfileIdentifier = null;
    /**
     * One options object is shared by every intent this instance builds, so locale and login
     * method set on it persist into later calls.
     */
    private AuthOptions authOptions = new AuthOptions();

    private int callbackId;
    private Bridge bridge;


    public Authenticator(Bridge bridge, int callbackId) {
        this.callbackId = callbackId;
        this.bridge = bridge;
        this.activity = bridge.getActivity();
        // Light theme and hidden progress bar apply to every intent built from these options.
        authOptions.setTheme(AuthOptions.Theme.light);
        authOptions.hideProgressbar();
    }

    public void authenticate(final String locale, final boolean strongAuth, final boolean reAuth) {
        Log.d(TAG, "Enter authenticate(" + locale + ", " + strongAuth + ", " + reAuth + ")");
        // The locale is set on the caller's thread before the posted UI-thread work reads the
        // options.
        authOptions.setLocale(locale);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                performAuthentication(strongAuth, reAuth);
            }
        });
    }

    public void logout(final String locale) {
        authOptions.setLocale(locale);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Session ssoSession = getSession();
                try {
                    // Only a session that holds a token is invalidated and loses its stored uuid;
                    // failures are logged and no callback is sent in either case.
                    if (ssoSession.hasToken()) {
                        ssoSession.invalidate();
                        SharedPreferences.Editor ed = bridge.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                        ed.remove(Authenticator.SSO_UUID);
                        ed.apply();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Failed to log out?", e);
                }
            }
        });
    }


    private void performAuthentication(final boolean strongAuth, final boolean reAuth) {
        Log.d(TAG, "Enter performAuthentication(" + strongAuth + ", " + reAuth + ")");
        // Get previous profile uuid
        prevProfileIdentifier = getCurrentProfileIdentifier();

        final Session ssoSession = getSession();

        if (prevProfileIdentifier != null) {
            Log.d(TAG, "ssoSession.setAccountByUuid " + prevProfileIdentifier);
            // Account selection completes asynchronously, and the login starts from the Runnable
            // only if the stored uuid resolved to an account.
            ssoSession.setAccountByUuid(prevProfileIdentifier, new Runnable() {
                @Override
                public void run() {
                    if (ssoSession.getAccount() != null) {
                        startSSOIntent(ssoSession, strongAuth, reAuth);
                    }
                }
            });

        } else {
            startSSOIntent(ssoSession, strongAuth, reAuth);
        }
    }

    private void startSSOIntent(final Session ssoSession, boolean strongAuth, boolean reAuth) {

        Intent authenticationIntent;

        // Strong auth requests an upgrade of the current session; otherwise a social login intent
        // is built with reAuth passed through.
        if (strongAuth) {
            authenticationIntent = ssoSession.getUpgradeIntent(authOptions);
        } else {
            authOptions.setLoginMethod(AuthOptions.LoginMethod.social);
            authenticationIntent = ssoSession.getLoginIntent(false, reAuth, authOptions);
        }

        bridge.getActivity().showIntent(authenticationIntent, createSSOIntentListener(ssoSession, strongAuth));
    }

    private LoActivity.IntentListener createSSOIntentListener(final Session ssoSession, final boolean strongAuth) {
        return new LoActivity.IntentListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                Bundle extra = null;
                if (data != null && data.getExtras() != null) {
                    extra = data.getExtras();
                    if (extra.containsKey("x")) {
                    }
                }

                Log.d(TAG, " we are back: resultCode = " + resultCode + ", data = " + (extra != null ? extra.keySet() : null));
                Log.d(TAG, " Login returned: " + resultCode);
                // A cancelled result skips updateWith, so the session keeps its earlier state.
                if (resultCode == Activity.RESULT_CANCELED) {
                    sendCancellationEvent();
                } else {
                    // Any non-cancelled result updates the session, including one that carries
                    // errorMessage.
                    ssoSession.updateWith(extra);

                    if (data != null && data.hasExtra("errorMessage")) {
                        showErrorDialog(data, ssoSession);
                    } else {
                        // Saving first lets sendTokenReceivedEvent read the new uuid, since apply
                        // updates the in-memory preferences at once; e.g. stored "a" and returned
                        // "b" give parameters onReceiveToken, token, "a", "b".
                        saveUuidIfNeeded(strongAuth, ssoSession);
                        sendTokenReceivedEvent(ssoSession.getToken());
                    }
                }
            }
        };
    }

    private void sendCancellationEvent() {
        Log.d(TAG, "send onAuthCancel");
        bridge.beginAsyncCallback(callbackId,
                new Object[]{"onAuthCancel"}
        );
    }

    private void sendTokenReceivedEvent(String token) {
        Log.d(TAG, "send onReceiveToken");
        List<String> params = new ArrayList<>();
        params.add("onReceiveToken");
        params.add(token);
        params.add(prevProfileIdentifier != null ? prevProfileIdentifier : "");
        params.add(getCurrentProfileIdentifier());
        bridge.beginAsyncCallback(callbackId,
                params.toArray()
        );
    }

    private void showErrorDialog(Intent data, final Session ssoSession) {
        Log.i(TAG, "ssoSession  data.hasExtra(Session.KEY_ERROR_MESSAGE");
        AlertDialog loginFailedDialog = new AlertDialog.Builder(bridge.getActivity())
                .setTitle("Sisselogimine ebaõnnestus")
                .setMessage(data.getStringExtra("errorMessage"))
                .setCancelable(true)
                .setPositiveButton("Selge", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Just close the dialog
                    }
                })
                .create();

        // Dismissal by button, back key or outside touch all retry, always as a non-strong
        // re-authentication, whatever the original request was.
        loginFailedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Retry login
                startSSOIntent(ssoSession, false, true);
            }
        });
        loginFailedDialog.show();
    }

    private void saveUuidIfNeeded(boolean strongAuth, final Session ssoSession) {
        Log.i(TAG, "ssoSession.getUuid() is " + ssoSession.getUuid());
        // Save UUID if provided by SSO
        if (!strongAuth && ssoSession.getUuid() != null) {
            Log.i(TAG, "Saving uuid: " + ssoSession.getUuid());
            SharedPreferences.Editor ed = bridge.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
            ed.putString(Authenticator.SSO_UUID, ssoSession.getUuid());
            ed.apply();
        }
    }

    private String getCurrentProfileIdentifier() {
        return bridge.getActivity().getPreferences(Context.MODE_PRIVATE).getString(Authenticator.SSO_UUID, null);
    }

    private Session getSession() {
        // The session belongs to the activity, so login, logout and retries all act on the same
        // instance.
        return bridge.getActivity().getSsoSession();
    }
}
