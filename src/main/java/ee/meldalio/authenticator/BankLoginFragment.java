/*
 * Base screen for logins started by a single bank button: a subclass names the layout, the button
 * id inside it and an auth type string. A click on the button calls startLogin, which hands off to
 * doAuthInBackground. The background step, loginInBackground, calls loginWith with no extra
 * headers and turns the returned token and the auth type into the extras of a result Intent. Each
 * kind of failure becomes an error Intent with an AccountManager error code instead.
 */
package ee.meldalio.authenticator;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ee.meldalio.sso.client.SSOException;

import java.io.IOException;

import org.json.JSONException;

/**
 * This is an abstract class that must be implemented by adding a button layout and specifying the button ID.
 * For a full example see {@link DanskeLogin.DanskeLoginFragment}.
 */
public abstract class BankLoginFragment extends LoginMethodFragment {
	private static final String TAG = BankLoginFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		// Keeps this fragment instance across configuration changes such as rotation, so its
		// fields are kept rather than rebuilt.
		setRetainInstance(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "BankLoginFragment onCreateView()");
		return inflater.inflate(getLayout(), container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The id from getButton must name a view in the layout from getLayout; otherwise
		// findViewById returns null and this line throws.
		getView()
				.findViewById(getButton())
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(TAG, "BankLoginFragment button clicked");
						startLogin();
					}
				});
	}

	@Override
	protected void startLogin() {
		Log.d(TAG, "BankLoginFragment startLogin() START");
		doAuthInBackground();
		Log.d(TAG, "BankLoginFragment startLogin() END");
	}

	@Override
	protected Intent loginInBackground(AuthenticationTask task) {
		Log.d(TAG, "BankLoginFragment loginInBackground() START");
		Log.d(TAG, "BankLoginFragment loginInBackground() state: " + state);
		Intent intent;
		try {
			String authToken = loginWith(null, task);
			Log.d(TAG, "BankLoginFragment authToken received");
			Bundle data = new Bundle();

			data.putString(AccountManager.KEY_AUTHTOKEN, authToken);
			// Records which strong-auth method produced the token, taken from the subclass's
			// getAuthType.
			data.putString("tsaccount.pref_strong_auth", getAuthType());

			TSAccount.tokenToAccountBundle(getActivity(), authToken, data);

			intent = new Intent().putExtras(data);
		}
		catch (JSONException e) {
			Log.e(TAG, "JSON Exception: " + e.getMessage(), e);
			intent = failWithCommunicationFailure();
		}
		catch (IOException e) {
			Log.e(TAG, "IOException: " + e.getMessage(), e);
			intent = failWithCommunicationFailure();
		}
		catch (InterruptedException e) {
			Log.d(TAG, "InterruptedException: " + e.getMessage(), e);
			// An interruption is reported as a user cancel, not as a communication failure.
			intent = failWithMessage(AccountManager.ERROR_CODE_CANCELED, getString(R.string.sso_err_auth_cancelled));
		}
		catch (SSOException e) {
			Log.d(TAG, "SSOException: " + e.getMessage(), e);
			// The server's own message is passed through as the error text.
			intent = failWithMessage(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.getMessage());
		}
		return intent;
	}

	protected abstract String getAuthType();
	protected abstract int getLayout();
	protected abstract int getButton();
}
