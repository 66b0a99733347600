/*
 * Danske bank login: login() does not authenticate itself. It returns a bundle whose KEY_INTENT
 * starts DanskeActivity with the authenticator response attached, so AccountManager shows that
 * screen. The activity builds DanskeLoginFragment, which supplies BankLoginFragment with its
 * layout, button id, service name and the auth type "danske".
 */
package ee.meldalio.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ee.meldalio.sso.client.SSOService;

/**
 * Login through the Danske bank authentication service.
 */
public class DanskeLogin implements LoginMethod {
	private static final String DANSKE_SERVICE = "danskeService";

	@Override
	public Bundle login(AccountAuthenticatorResponse response, SSOService sso, Context ctx, AccountManager am, Account account) {
		Bundle b = new Bundle();
		b.putParcelable(AccountManager.KEY_INTENT, new Intent(ctx, DanskeActivity.class)
				.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
		);
		return b;
	}

	public static class DanskeLoginFragment extends BankLoginFragment {

		@Override
		protected int getLayout() {
			return R.layout.sso_fragment_danske_login;
		}

		@Override
		protected int getButton() {
			return R.id.danske_button;
		}

		@Override
		protected String getServiceName() {
			// Service passed to the base class's login; it is distinct from the auth type "danske"
			// reported in the result.
			return DANSKE_SERVICE;
		}

		@Override
		protected String getAuthType() {
			return "danske";
		}
	}

	public static class DanskeActivity extends MethodContainerActivity {
		private static final String TAG = DanskeActivity.class.getSimpleName();

		@Override
		protected LoginMethodFragment createFragment() {
			Log.d(TAG, "Danske createFragment()");
			return new DanskeLoginFragment();
		}
	}
}
