/*
 * Runs Google sign-in for the account authenticator and exchanges the Google ID token for this
 * service's auth token. login hands AccountManager an intent for GoogleLoginActivity, carrying any
 * Google username already stored on the account. GoogleLoginFragment builds a GoogleApiClient that
 * asks for an ID token and email. The client is connected in onStart and disconnected in onStop,
 * and the fragment signs out when the connection succeeds. The button calls startLogin, which
 * rebuilds the client and launches the sign-in intent. The result is forwarded through the
 * activity to onActivityResult, which stores the email and ID token and calls doAuthInBackground.
 * loginInBackground then exchanges the token, and on any failure it reconnects the client and
 * returns an error intent. Connection failures are resolved only while a sign-in is under way.
 */
package ee.meldalio.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import ee.meldalio.sso.client.SSOException;
import ee.meldalio.sso.client.SSOService;

import java.io.IOException;

import org.json.JSONException;

public class GoogleLogin implements LoginMethod {

    private static final String TAG = "GoogleLogin";

    /**
     * Intent extra carrying the stored Google username. onCreateView and startLogin read it to
     * preselect that account.
     */
    private static final String KEY_ACCOUNT_NAME = "googleAccount";

    private static final String GOOGLE_OIDC_SERVICE = "googleOidcService";
    /**
     * Header name under which loginInBackground sends the Google ID token to the service.
     */
    private static final String OIDC_HDR = "oidc_id_token";

    /**
     * Reads the server client id from the application's manifest meta-data. requestIdToken uses it
     * so the ID token is issued for that server. If the package cannot be found, an
     * IllegalStateException is thrown instead of returning.
     */
    private static String getGoogleServerClientId(Context ctx) {
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Log.d(TAG, "ApplicationInfo = " + ai);
            if (ai.metaData != null) {
                ai.metaData.get("xxx");
            }
            Log.d(TAG, "metaData = " + ai.metaData);

            Log.d(TAG, "google server client id = " + ai.metaData.getString("ee.meldalio.authenticator.google.server_client_id"));
            return ai.metaData.getString("ee.meldalio.authenticator.google.server_client_id");
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "Failed to fetch package metadata or Google token type", ex);
            throw new IllegalStateException("Failed to fetch package meta-data", ex);
        }
    }

    @Override
    public Bundle login(AccountAuthenticatorResponse response, SSOService sso, Context ctx, AccountManager am, Account account) {
        Bundle out = new Bundle();
        out.putParcelable(AccountManager.KEY_INTENT, new Intent(ctx, GoogleLoginActivity.class)
                .putExtra(KEY_ACCOUNT_NAME, am.getUserData(account, "tsaccount.google_username"))
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response));
        return out;
    }

    public static class GoogleLoginFragment extends LoginMethodFragment implements
            GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        /**
         * One request code is shared by the sign-in intent, connection resolution and the Play
         * services error dialog. Any RC_SIGN_IN result is therefore parsed as a sign-in result in
         * onActivityResult.
         */
        private static final int RC_SIGN_IN = 1;

        private static final String KEY_IS_RESOLVING = "is_resolving";
        private static final String KEY_SHOULD_RESOLVE = "should_resolve";

        /**
         * mShouldResolve is set by startLogin and cleared by onConnected, by cancelling the error
         * dialog, or by an unresolvable error. mIsResolving stops a second resolution while one
         * runs. Both are saved and restored across recreation.
         */
        private boolean mShouldResolve = false;
        private boolean mIsResolving = false;

        /**
         * idToken and googleUsername are filled by a successful onActivityResult and read
         * afterwards by loginInBackground.
         */
        String idToken;
        private GoogleApiClient mGoogleApiClient = null;
        private String googleUsername = null;

        @Override
        public void onConnected(@Nullable Bundle bundle) {
            Log.d(TAG, "GoogleLoginFragment.onConnected:" + bundle);
            // The client is connected, so there is nothing left to resolve.
            mShouldResolve = false;

            // Signing out on every connect drops the remembered Google account, so the next
            // sign-in intent does not simply reuse it.
            if (mGoogleApiClient.isConnected()) {
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            Log.d(TAG, "onConnectionSuspended(): " + i);
        }

        @Override
        protected void startLogin() {
            // Uses the username from the launching intent, as set by login.
            startLogin(getActivity().getIntent().getStringExtra(KEY_ACCOUNT_NAME));
        }

        // start social login
        protected void startLogin(String googleUsername) {
            Log.d(TAG, "startLogin googleUsername:" + googleUsername);
            // A sign-in is under way, so a failed connection from now on is resolved or shown.
            mShouldResolve = true;

            // A fresh client is built on every start so the given username is applied; it replaces
            // the current client (built in onCreateView or by an earlier start), which is
            // disconnected first.
            mGoogleApiClient.disconnect();
            mGoogleApiClient = getUpdatedApiClient(googleUsername);

            if (mGoogleApiClient.isConnected()) {
                Log.d(TAG, "Trying to log out");
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).await();
            } else {
                Log.d(TAG, "Not connected, cannot log out?");
            }

            // get sign in intent provided by google
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            // The result returns under RC_SIGN_IN and is handled in onActivityResult.
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }

        // googleUsername suggested to google api client
        private GoogleApiClient getUpdatedApiClient(String googleUsername) {
            // DEFAULT_SIGN_IN plus an ID token for the server client id and the email address. The
            // email later becomes googleUsername.
            GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getGoogleServerClientId(getActivity())) // google server client id
                    .requestEmail();

            // With a username, that account is preset; with null, the user picks one.
            if (googleUsername != null) {
                Log.d(TAG, "Setting google username to " + googleUsername);
                gsoBuilder.setAccountName(googleUsername);
            } else { // googleUsername == null
                Log.d(TAG, "No google username given.");
            }

            // This fragment is registered for both connection callbacks. The client is returned
            // unconnected; onStart or reconnectGoogleApi connects it.
            return new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gsoBuilder.build())
                    .build();
        }

        @Override
        @Nullable
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Restores the flags written by onSaveInstanceState so the resolution state survives
            // recreation.
            if (savedInstanceState != null) {
                mIsResolving = savedInstanceState.getBoolean(KEY_IS_RESOLVING);
                mShouldResolve = savedInstanceState.getBoolean(KEY_SHOULD_RESOLVE);
            }
            // Builds the client before onStart connects it. startLogin later replaces it with a
            // new one.
            mGoogleApiClient = getUpdatedApiClient(getActivity().getIntent().getStringExtra(KEY_ACCOUNT_NAME));

            Log.d(TAG, "inflating layout");

            return inflater.inflate(R.layout.sso_fragment_google_login, container, false);
        }


        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            if (getView() != null) {
                View view = getView().findViewById(R.id.google_button);
                if (view != null) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startLogin();
                        }
                    });
                }
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // SIGN_IN_MODE_OPTIONAL lets the connection succeed without a signed-in user; the
            // sign-in itself is done through the intent.
            mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        }

        @Override
        public void onStop() {
            super.onStop();
            // Paired with the connect in onStart so the client is not left connected while the
            // fragment is stopped.
            mGoogleApiClient.disconnect();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean(KEY_IS_RESOLVING, mIsResolving);
            outState.putBoolean(KEY_SHOULD_RESOLVE, mShouldResolve);
        }

        @Override
        protected String getServiceName() {
            return GOOGLE_OIDC_SERVICE;
        }

        /**
         * Skipped when no client exists. Otherwise the client is disconnected and connected again,
         * so it is usable for a later startLogin.
         */
        private void reconnectGoogleApi() {
            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
                mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            }
        }

        @Override
        protected Intent loginInBackground(AuthenticationTask task) {
            try {
                // Sends the ID token from onActivityResult under OIDC_HDR; loginWith returns the
                // service auth token.
                String token = loginWith(hdr(OIDC_HDR, idToken), task);
                Bundle b = new Bundle();
                // The Google email is stored on the account; login reads it back on the next
                // attempt to preselect the account.
                b.putString("tsaccount.google_username", googleUsername);
                b.putString("tsaccount.pref_auth", "google");
                saveUpdatedPassword(b);
                // Unlike the Facebook flow, the bundle returned by tokenToAccountBundle is the one
                // put into the Intent.
                return new Intent().putExtras(TSAccount.tokenToAccountBundle(getActivity(), token, b));

            } catch (IOException transientEx) {
                Log.d(TAG, "IOException during getToken()", transientEx);
                reconnectGoogleApi();
                return failWithCommunicationFailure();
            } catch (SSOException ex) {
                Log.e(TAG, "Failed to use google token", ex);
                reconnectGoogleApi();
                return failWithMessage(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, getString(R.string.sso_err_server_failure));
            } catch (JSONException ex) {
                Log.e(TAG, "Invalid JSON from server?", ex);
                reconnectGoogleApi();
                return failWithCommunicationFailure();
            } catch (InterruptedException ex) {
                Log.d(TAG, "Login cancelled?", ex);
                task.cancel(true);
                reconnectGoogleApi();
                return failWithMessage(AccountManager.ERROR_CODE_CANCELED, getString(R.string.sso_err_auth_cancelled));
            }
        }


        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);


            // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
            if (requestCode == RC_SIGN_IN) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                Log.d(TAG, "onActivityResult:GET_TOKEN:success:" + result.getStatus().isSuccess());
                Log.d(TAG, "onActivityResult:" + result.getStatus().getStatusCode());
                Log.d(TAG, "onActivityResult:" + result.getStatus().getStatusMessage());
                // A failed or cancelled sign-in is only logged; no error is reported, and the
                // button can start another attempt.
                if (result.isSuccess()) {
                    GoogleSignInAccount acct = result.getSignInAccount();
                    this.googleUsername = acct.getEmail();
                    idToken = acct.getIdToken();
                    // Logs only whether a token arrived, never the token itself.
                    Log.d(TAG, "idToken received: " + (idToken != null));
                    doAuthInBackground();
                } else {
                    Log.d(TAG, "onActivityResult:result failed " + result.getStatus().getStatusCode());
                }
            }
        }

        @Override // GoogleApiClient
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

            // Acts only while a sign-in was requested and no resolution is running. A resolvable
            // failure launches its resolution. If the intent cannot be sent, the flag is cleared
            // and the client reconnects to try again.
            if (!mIsResolving && mShouldResolve) {
                if (connectionResult.hasResolution()) {
                    try {
                        connectionResult.startResolutionForResult(getActivity(), RC_SIGN_IN);
                        // Set only after startResolutionForResult returns without throwing.
                        mIsResolving = true;
                    } catch (IntentSender.SendIntentException e) {
                        Log.e(TAG, "Could not resolve ConnectionResult.", e);
                        mIsResolving = false;
                        mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
                    }
                } else {
                    // Could not resolve the connection result, show the user an
                    // error dialog.
                    showErrorDialog(connectionResult);
                }
            }
        }


        /**
         * Shows an error dialog that a user can dismiss
         */
        private void showErrorDialog(ConnectionResult connectionResult) {
            // The dialog depends on the device's Play services availability, not on
            // connectionResult's own code. When availability is SUCCESS, nothing is shown.
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = apiAvailability.isGooglePlayServicesAvailable(getActivity().getApplicationContext());

            if (resultCode != ConnectionResult.SUCCESS) {
                if (apiAvailability.isUserResolvableError(resultCode)) {
                    apiAvailability.getErrorDialog(getActivity(), resultCode, RC_SIGN_IN,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling the dialog ends resolution for this sign-in
                                    // attempt.
                                    mShouldResolve = false;
                                }
                            }).show();
                } else {
                    Log.w(TAG, "Google Play Services Error:" + connectionResult);
                    String errorString = apiAvailability.getErrorString(resultCode);
                    Toast.makeText(getActivity().getApplicationContext(),
                            errorString,
                            Toast.LENGTH_SHORT).show();

                    // An error the user cannot resolve also ends resolution, after the toast is
                    // shown.
                    mShouldResolve = false;
                }
            }
        }
    }

    /**
     * Hosts GoogleLoginFragment and forwards activity results to it, including the RC_SIGN_IN
     * result that onActivityResult parses.
     */
    @SuppressLint("Registered") //does not need to be declared in AndroidManifest
    public static class GoogleLoginActivity extends MethodContainerActivity {
        @Override
        protected LoginMethodFragment createFragment() {
            return new GoogleLoginFragment();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            getFragment().onActivityResult(requestCode, resultCode, data);
        }
    }
}
