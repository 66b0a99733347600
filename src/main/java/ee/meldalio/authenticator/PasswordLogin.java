/*
 * Logs an account in with a username and password, either silently or through a login screen.
 * login() reads the stored username and password from the account and calls sso.login with them.
 * If either value is missing it returns null, and if the call throws IOException it returns an
 * intent that opens PasswordLoginActivity with both values filled in. That activity hosts
 * PasswordLoginFragment, which takes its credentials from the intent in startLogin() or from the
 * form's login button. loginInBackground then sends them as request headers and turns the returned
 * token, or the failure, into the result intent.
 */
package ee.meldalio.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ee.meldalio.sso.client.SSOService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LoginMethod: login() handles the silent case, and the nested activity and fragment
 * handle the interactive case.
 */
public class PasswordLogin implements LoginMethod {
    /**
     * Key for the password in the user-data bundle, the relogin intent extras and the fragment's
     * result bundle.
     */
    public final static String PARAM_USER_PASS = "USER_PASSWORD";

    private final static String TAG = "PasswordLogin";


    @Override
    public Bundle login(AccountAuthenticatorResponse response, SSOService sso, Context ctx, AccountManager am, Account acc) {
        // Reads the same "tsaccount.username" key that loginInBackground writes into its result
        // bundle.
        String username = am.getUserData(acc, "tsaccount.username");
        String password = am.getPassword(acc);
        // Stays null when the username or password is missing, so the caller gets null and no UI
        // is started.
        Bundle result = null;


        if (username != null && password != null) {
            try {
                Log.d(TAG, "Trying to reauthenticate with the same password");
                // The username and password are passed on with the new token so
                // tokenToAccountBundle receives the credentials that just worked.
                Bundle userData = new Bundle();
                userData.putString("tsaccount.username", username);
                userData.putString(PARAM_USER_PASS, password);
                // Only IOException is caught here, so any other exception from sso.login or
                // tokenToAccountBundle reaches the caller.
                result = TSAccount.tokenToAccountBundle(ctx, sso.login(username, password), userData);
            } catch (IOException e) {
                Log.d(TAG, "Failed to reauthenticate using password, returning relogin intent", e);
                // A bundle holding AccountManager.KEY_INTENT tells the caller to start UI. The
                // authenticator response travels with that intent so the activity can report the
                // final result back to it.
                result = new Bundle();
                result.putParcelable(AccountManager.KEY_INTENT,
                        new Intent(ctx, PasswordLoginActivity.class)
                                .putExtra("tsaccount.username", username)
                                .putExtra(PARAM_USER_PASS, password)
                                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                                        response));
            }
        }

        return result;
    }


    /**
     * Supplies PasswordLoginFragment through the createFragment hook of MethodContainerActivity.
     */
    @SuppressLint("Registered")
    public static class PasswordLoginActivity extends MethodContainerActivity {

        @Override
        protected LoginMethodFragment createFragment() {
            return new PasswordLoginFragment();
        }
    }


    public static class PasswordLoginFragment extends LoginMethodFragment {
        /**
         * Written by startLogin or the login button and read by loginInBackground and fixState, so
         * they must be set before doAuthInBackground runs.
         */
        private String username;
        private String password;

        @Nullable
        @Override
        public View onCreateView(
                LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState) {
            Log.d(TAG, "inflating layout");
            return inflater.inflate(R.layout.sso_fragment_password_login, container, false);
        }

        @Override
        protected void startLogin() {
            // Uses the extras that login() put on its relogin intent, so the stored credentials
            // are retried without the user typing them.
            username = getActivity().getIntent().getStringExtra("tsaccount.username");
            password = getActivity().getIntent().getStringExtra(PARAM_USER_PASS);

            doAuthInBackground();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            getView()
                    .findViewById(R.id.loginButton)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    username = valueOf(R.id.mailText);
                                    password = valueOf(R.id.passwordText);

                                    Log.d(TAG, "user: '" + username + "'");

                                    // Input made only of spaces is rejected, but values that pass
                                    // the check are sent untrimmed.
                                    if (username.trim().isEmpty() || password.trim().isEmpty()) {
                                        reportError(1, getString(R.string.sso_password_username_and_password_must_be_filled));
                                    } else {
                                        doAuthInBackground();
                                    }
                                }
                            });
        }

        @Override
        protected String getServiceName() {
            return "mailService";
        }

        @Override
        protected JSONObject fixState(JSONObject state) throws IOException, JSONException {
            // An error reply is not shown as it is; a new prompt state is fetched in its place.
            // For example, a wrong password makes the first input of the first callback come back
            // filled with the same username. If "callbacks" or "input" is missing, a JSONException
            // is thrown to the caller.
            if (state.has("errorMessage")) {
                Log.d(TAG, "Server responded with: " + state);
                // Request a fresh password prompt with an extra header and the username already filled in
                state = submitWithHeaders(null);
                state.put("header", getString(R.string.sso_password_fake_retry_header));
                state
                        .getJSONArray("callbacks")
                        .getJSONObject(0)
                        .getJSONArray("input")
                        .getJSONObject(0)
                        .put("value", username);
            }

            return state;
        }

        @Override
        protected Intent loginInBackground(LoginMethodFragment.AuthenticationTask authTask) {
            Bundle b = new Bundle();
            try {
                // The credentials go out as X-OpenAM-Username and X-OpenAM-Password headers, and
                // the result is the token.
                String token = loginWith(
                        hdrs(
                                hdr("X-OpenAM-Username", username),
                                hdr("X-OpenAM-Password", password)
                        ),
                        authTask
                );


                b.putString(AccountManager.KEY_ACCOUNT_NAME, username);
                b.putString(AccountManager.KEY_ACCOUNT_TYPE, "ee.meldalio.sso");
                b.putString(AccountManager.KEY_AUTHTOKEN, token);

                b.putString("tsaccount.username", username);
                b.putString(PARAM_USER_PASS, password);
                // Called after the username and password are already in b.
                saveUpdatedPassword(b);
                b.putString("tsaccount.pref_auth", "password");

                if (getActivity() == null) {
                    // A valid fragment should always be attached to an activity
                    Log.e(TAG, "Fragment without activity?");
                    // Reuses the cancellation branch below, so a detached fragment ends with
                    // ERROR_CODE_CANCELED.
                    throw new InterruptedException();
                }

                TSAccount.tokenToAccountBundle(getActivity(), token, b);
            } catch (JSONException ex) {
                Log.e(TAG, "JSON Exception?", ex);
                TSAccount.errorBundle(AccountManager.ERROR_CODE_NETWORK_ERROR, getString(R.string.sso_err_communication_failure), b);
            } catch (IOException ex) {
                Log.d(TAG, "IOException", ex);
                TSAccount.errorBundle(AccountManager.ERROR_CODE_NETWORK_ERROR, getString(R.string.sso_err_communication_failure), b);
            } catch (InterruptedException ex) {
                Log.d(TAG, "Cancelled?", ex);
                TSAccount.errorBundle(AccountManager.ERROR_CODE_CANCELED, getString(R.string.sso_err_auth_cancelled), b);
            }

            // b holds either the account fields or an error bundle, depending on which branch ran.
            return new Intent().putExtras(b);
        }
    }
}
