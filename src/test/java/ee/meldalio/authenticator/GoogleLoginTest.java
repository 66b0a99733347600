/*
 * Tests re-login through Google sign-in. A stored account that prefers Google offers its Google
 * username to the sign-in screen. The test answers with a new email and an ID token, then checks
 * the account that the exchange produced.
 */
package ee.meldalio.authenticator;

import static ee.meldalio.authenticator.MethodsKit.until;
import static ee.meldalio.authenticator.ExternalLoginSteps.relogin;
import static ee.meldalio.authenticator.ExternalLoginSteps.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {

	@Test
	public void googleIdTokenIsExchangedAtGoogleOidcServiceForAGoogleAccount() throws Exception {
		Activity google = relogin("regular", TSAccount.KEY_PREFERRED_AUTH, TSAccount.AUTH_GOOGLE,
				"tsaccount.google_username", "old@gmail.com");
		Intent screen = started();
		// The stored Google username is offered to the sign-in screen.
		assertEquals("old@gmail.com", screen.getStringExtra(GoogleSignInApi.EXTRA_ACCOUNT_NAME));

		// The returned email differs from the stored username, so the last check shows that the
		// username is replaced.
		shadowOf(google).receiveResult(screen, Activity.RESULT_OK, new Intent()
				.putExtra(GoogleSignInApi.EXTRA_EMAIL, "new@gmail.com").putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "g-id-5"));
		until(google::isFinishing);
		// The stand-in names a new Google user after its ID token.
		Account account = new Account(shadowOf(google).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME),
				"ee.meldalio.sso");
		assertEquals("g-id-5", account.name);
		AccountManager am = AccountManager.get(google);
		// The preferred auth stays Google for the new account.
		assertEquals(TSAccount.AUTH_GOOGLE, am.getUserData(account, TSAccount.KEY_PREFERRED_AUTH));
		assertEquals("new@gmail.com", am.getUserData(account, "tsaccount.google_username"));
	}
}
