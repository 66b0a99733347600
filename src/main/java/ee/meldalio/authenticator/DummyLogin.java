/*
 * Tester login that authenticates with only a user id, sent as the X-OpenAM-Username header to
 * "dummyService". The authenticator entry point reuses an id stored on the account for a one-shot
 * reauthentication. If that request fails with an IOException, it returns an Intent opening
 * DummyLoginActivity pre-filled with that id. The fragment takes the id from a text field, rejects
 * a blank one, and builds the result Intent in the background from either the token or an error
 * bundle.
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
import java.util.HashMap;

import org.json.JSONException;

/**
 * A dummy implementation of login over the authorization endpoint.
 * Authenticates with a tester id only.
 */
public class DummyLogin implements LoginMethod {
	private static final String TAG = "DummyLogin";
	private static final String DUMMY_SERVICE = "dummyService";

	@Override
	public Bundle login(AccountAuthenticatorResponse response, final SSOService sso, final Context ctx, AccountManager am, Account ac) {
		// The tester id saved on the account; when it is absent the method returns null.
		String username = am.getUserData(ac, "tsaccount.dummy");
		Bundle bundle = null;

		if (username != null) {
			try {
				Log.d(TAG, "Trying to reauthenticate with the same id");
				Bundle b = new Bundle();
				b.putString("tsaccount.dummy", username);
				// The token from the one-shot request is merged into b, which already holds the
				// tester id, and that result becomes the returned bundle.
				bundle = TSAccount.tokenToAccountBundle(ctx, sso.oneShotAuth(DUMMY_SERVICE, new HashMap<String, String>(){{
					put("X-OpenAM-Username", username);
				}}), b);
			}
			catch (IOException e) {
				Log.d(TAG, "Failed to reauthenticate using test id, returning relogin intent", e);
				bundle = new Bundle();
				// startLogin reads the tester id extra, so the relogin screen can retry with the
				// same id.
				bundle.putParcelable(AccountManager.KEY_INTENT, new Intent(ctx, DummyLoginActivity.class)
						.putExtra("tsaccount.dummy", username)
						.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response));
			}
		}
		else {
			Log.d(TAG, "No tester id found in profile?");
		}
		return bundle;
	}

	public static class DummyLoginFragment extends LoginMethodFragment {
		/**
		 * Set on the UI thread by a click or by startLogin, and read later by loginInBackground.
		 */
		private String username;

		@Nullable
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Log.d(TAG, "inflating layout");
			return inflater.inflate(R.layout.sso_fragment_dummy_login, container, false);
		}

		@Override
		protected void startLogin() {
			username = getActivity().getIntent().getStringExtra("tsaccount.dummy");
			doAuthInBackground();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			getView().findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					username = valueOf(R.id.dummyText);
					Log.d(TAG, "user: '" + username + "'");
					// A blank or whitespace-only id, such as "  ", is reported as an error and no
					// request is started.
					if (username.trim().isEmpty()) {
						reportError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, getString(R.string.sso_dummy_must_be_filled));
					}
					else {
						doAuthInBackground();
					}
				}
			});
		}

		@Override
		protected String getServiceName() {
			return DUMMY_SERVICE;
		}

		@Override
		protected Intent loginInBackground(AuthenticationTask task) {
			Bundle data = new Bundle();
			try {
				String authtoken = loginWith(hdrs(hdr("X-OpenAM-Username", username)), task);
				// On success the tester id becomes the account name, under account type
				// "ee.meldalio.sso".
				data.putString(AccountManager.KEY_ACCOUNT_NAME, username);
				data.putString(AccountManager.KEY_ACCOUNT_TYPE, "ee.meldalio.sso");
				data.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
				data.putString("tsaccount.dummy", username);
				data.putString("tsaccount.pref_auth", "dummy");

				TSAccount.tokenToAccountBundle(getActivity(), authtoken, data);
			}
			catch (JSONException ex) {
				Log.e(TAG, "JSON Exception?", ex);
				// JSON and IO failures both report a network error; the error fields go into the
				// same data bundle that is returned.
				TSAccount.errorBundle(AccountManager.ERROR_CODE_NETWORK_ERROR, getString(R.string.sso_err_communication_failure), data);
			}
			catch (IOException ex) {
				Log.d(TAG, "IOException", ex);
				TSAccount.errorBundle(AccountManager.ERROR_CODE_NETWORK_ERROR, getString(R.string.sso_err_communication_failure), data);
			}
			catch (InterruptedException ex) {
				Log.d(TAG, "Cancelled?", ex);
				TSAccount.errorBundle(AccountManager.ERROR_CODE_CANCELED, getString(R.string.sso_err_auth_cancelled), data);
			}
			// An Intent is returned on every path; only its extras tell success from failure.
			return new Intent().putExtras(data);
		}
	}

	@SuppressLint("Registered")
	public static class DummyLoginActivity extends MethodContainerActivity {
		protected LoginMethodFragment createFragment() {
			return new DummyLoginFragment();
		}
	}
}
