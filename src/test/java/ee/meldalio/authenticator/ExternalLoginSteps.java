package ee.meldalio.authenticator;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
		Intent intent = MethodsKit.token(MethodsKit.authenticator(), MethodsKit.account("old", userData), tokenType)
				.getParcelable(AccountManager.KEY_INTENT);
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}
}
