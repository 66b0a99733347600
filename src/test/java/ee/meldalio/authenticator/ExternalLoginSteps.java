package ee.meldalio.authenticator;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.sso.SsoStandIn;

/** Steps shared by the bank, Facebook and Google login tests. */
class ExternalLoginSteps {

	/** The next activity started, once one is. */
	static Intent started() throws InterruptedException {
		Intent[] out = new Intent[1];
		MethodsKit.until(() -> (out[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return out[0];
	}

	/**
	 * Plays AccountManager: a stored account with the given user data (key, value, ...) asks
	 * TSAuthenticator for a token, and the activity its LoginMethod returns is started.
	 */
	static Activity relogin(String tokenType, String... userData) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SsoStandIn.start(app);
		Account old = new Account("old", "ee.meldalio.sso");
		AccountManager am = AccountManager.get(app);
		am.addAccountExplicitly(old, null, null);
		for (int i = 0; i < userData.length; i += 2) am.setUserData(old, userData[i], userData[i + 1]);
		Bundle options = new Bundle();
		options.putInt("callerUid", Process.myUid());
		return start(new TSAuthenticator(app).getAuthToken(null, old, tokenType, options));
	}

	/** Plays AccountManager adding an account: the login screen TSAuthenticator asks for. */
	static Activity loginScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SsoStandIn.start(app);
		return start(new TSAuthenticator(app).addAccount(null, "ee.meldalio.sso", "regular", null, new Bundle()));
	}

	private static Activity start(Bundle answer) throws ClassNotFoundException {
		Intent intent = answer.getParcelable(AccountManager.KEY_INTENT);
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}
}
