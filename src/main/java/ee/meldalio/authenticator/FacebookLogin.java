/*
 * Starts Facebook sign-in for the account authenticator and exchanges the resulting Facebook
 * access token for this service's auth token. login hands AccountManager an intent for
 * FacebookActivity, which hosts FacebookLoginFragment. The fragment registers a Facebook callback
 * in onActivityCreated, and its button starts the SDK login. The activity forwards activity
 * results to the fragment, which passes them to the callback manager. On success the token is kept
 * in fbToken and doAuthInBackground is called, so loginInBackground can exchange it and build the
 * account or error bundle.
 */
package ee.meldalio.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import ee.meldalio.sso.client.SSOService;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONException;

public class FacebookLogin implements LoginMethod {
    private static final String TAG = FacebookLogin.class.getSimpleName();

    private static final String FB_SERVICE = "fbService";

    public FacebookLogin() {
    }

    /**
     * Returns the first account of the Facebook login type whose name equals name. A null name
     * matches any account, so the first one listed is taken. Returns null, after logging, when
     * there are no such accounts or none match.
     */
    private static Account getStoredFBAcc(AccountManager am, String name) {
        Account fbacc = null;
        for (Account ac : am.getAccountsByType("com.facebook.auth.login")) {
            if (name == null || name.equals(ac.name)) {
                fbacc = ac;
                break;
            }
        }
        if (fbacc == null) {
            Log.e(TAG, "No stored fb account found?");
        }
        return fbacc;
    }

    /**
     * Does no network work itself: the KEY_INTENT bundle makes the caller launch FacebookActivity,
     * and response travels with it so the result can be delivered back through the authenticator.
     */
    @Override
    public Bundle login(AccountAuthenticatorResponse response, SSOService sso, Context ctx, AccountManager am, Account account) {

        Bundle out = new Bundle();
        out.putParcelable(AccountManager.KEY_INTENT, new Intent(ctx, FacebookActivity.class)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response));
        return out;
    }

    public static class FacebookLoginFragment extends LoginMethodFragment {

        /**
         * Created in onActivityCreated and used by onActivityResult, so a result arriving before
         * onActivityCreated would find it null.
         */
        CallbackManager callbackManager;
        /**
         * Written by onSuccess just before doAuthInBackground, then read by loginInBackground as
         * the token to exchange.
         */
        private String fbToken;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.sso_fragment_facebook_login, container, false);
        }

        @Override
        public void startLogin() {
            Log.d(TAG, "startLogin()");
            // Only public_profile is requested. The outcome comes back as an activity result and
            // reaches the callback registered in onActivityCreated.
            LoginManager.getInstance().logInWithReadPermissions(getActivity(), Collections.singletonList("public_profile"));
        }

        @Override
        protected String getServiceName() {
            return FB_SERVICE;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            Log.d(TAG, "onActivityCreated()");
            super.onActivityCreated(savedInstanceState);

            // The SDK is initialised before the callback manager is created and registered,
            // because those calls use the SDK.
            FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

            Log.d(TAG, "initializing callback manager and registering callback");
            callbackManager = CallbackManager.Factory.create();

            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d(TAG, "onSuccess(), result = " + loginResult);
                    fbToken = loginResult.getAccessToken().getToken();
                    doAuthInBackground();
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "onCancel()");
                    // A user cancel is reported as ERROR_CODE_CANCELED rather than as a failure.
                    reportError(AccountManager.ERROR_CODE_CANCELED, getString(R.string.sso_err_auth_cancelled));
                }

                @Override
                public void onError(FacebookException e) {
                    Log.d(TAG, "Failed to authenticate with FB", e);
                    reportError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, getString(R.string.sso_err_facebook_error, e.getLocalizedMessage()));
                }
            });

            // The click listener is attached only when the view exists and contains the Facebook
            // button; otherwise no click starts the login.
            if (getView() != null) {
                View view = getView().findViewById(R.id.facebook_button);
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
        protected Intent loginInBackground(AuthenticationTask task) {
            String authtoken;
            Bundle data = new Bundle();
            try {
                Log.d(TAG, "Trying to log in with fbToken");
                // Sends the Facebook token under the access_token header and returns the service
                // auth token. The catch blocks below handle IOException, JSONException and
                // interruption.
                authtoken = loginWith(hdr("access_token", fbToken), task);
                Account storedFbAccount = getStoredFBAcc(am, null);

                data.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
                // The stored Facebook account's name is recorded as the session. When no such
                // account exists, a fixed literal is stored instead.
                data.putString("tsaccount.fb_session", (storedFbAccount != null) ? storedFbAccount.name : "xxx");
                data.putString("tsaccount.pref_auth", "facebook");

                saveUpdatedPassword(data);

                // data is passed in so the account details for authtoken are added to it. The
                // return value is not used; the Intent below is built from data.
                TSAccount.tokenToAccountBundle(getActivity(), authtoken, data);
            } catch (IOException e) {
                // Every failure writes error fields into the same data bundle, so the caller
                // always gets an Intent carrying either a result or an error. IOException and
                // JSONException both map to ERROR_CODE_NETWORK_ERROR.
                TSAccount.errorBundle(AccountManager.ERROR_CODE_NETWORK_ERROR, getString(R.string.sso_err_communication_failure), data);
            } catch (InterruptedException ex) {
                // Interruption cancels the task and reports a user cancel.
                task.cancel(true);
                Log.d(TAG, "Authentication cancelled?", ex);
                TSAccount.errorBundle(AccountManager.ERROR_CODE_CANCELED, getString(R.string.sso_err_auth_cancelled), data);
            } catch (JSONException ex) {
                Log.e(TAG, "Invalid JSON?", ex);
                TSAccount.errorBundle(AccountManager.ERROR_CODE_NETWORK_ERROR, getString(R.string.sso_err_communication_failure), data);
            }

            Log.d(TAG, "Returning from interactiveLogin: " + data);
            return new Intent().putExtras(data);
        }


        @Override
        public void onActivityResult(int request_code, int result_code, Intent data) {
            Log.d(TAG, "onActivityResult(" + request_code + ", " + result_code + ", " + data + ")");
            super.onActivityResult(request_code, result_code, data);

            // Hands the result to the Facebook SDK, which turns it into onSuccess, onCancel or
            // onError on the registered callback.
            callbackManager.onActivityResult(request_code, result_code, data);

        }
    }

    /**
     * Hosts FacebookLoginFragment through createFragment. Activity results are forwarded to the
     * fragment because the Facebook login was started with this activity.
     */
    @SuppressLint("Registered") //does not need to be declared in AndroidManifest
    public static class FacebookActivity extends MethodContainerActivity{
        @Override
        protected LoginMethodFragment createFragment() {
            return new FacebookLoginFragment();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            getFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

}
