/*
 * Tests Facebook login without the SDK's screen. The test answers the started LoginManager intent
 * itself, with a token or with a cancellation. It then reads what the login activity or the login
 * screen does with that answer.
 */
package ee.meldalio.authenticator;

import static ee.meldalio.authenticator.MethodsKit.until;
import static ee.meldalio.authenticator.MethodsKit.loginScreen;
import static ee.meldalio.authenticator.ExternalLoginSteps.relogin;
import static ee.meldalio.authenticator.ExternalLoginSteps.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

	@Test
	public void facebookTokenIsExchangedAtFbServiceForAFacebookAccount() throws Exception {
		// An account that prefers Facebook makes the authenticator return the Facebook activity,
		// which then starts the SDK's login screen.
		Activity fb = relogin("regular", TSAccount.KEY_PREFERRED_AUTH, TSAccount.AUTH_FACEBOOK);
		Intent screen = started();
		assertEquals(LoginManager.ACTION_LOGIN, screen.getAction());

		// The screen's answer is played as RESULT_OK with a token, which the activity sends on for
		// exchange.
		shadowOf(fb).receiveResult(screen, Activity.RESULT_OK,
				new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token-7"));
		until(fb::isFinishing);
		// The stand-in names a new Facebook user after its token.
		Account account = new Account(shadowOf(fb).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME),
				"ee.meldalio.sso");
		assertEquals("fb-token-7", account.name);
		// The new account keeps Facebook as its preferred auth.
		assertEquals(TSAccount.AUTH_FACEBOOK, AccountManager.get(fb).getUserData(account, TSAccount.KEY_PREFERRED_AUTH));
	}

	@Test
	public void cancelledFacebookLoginOnTheLoginScreenReportsCancelled() throws Exception {
		Activity login = loginScreen();
		login.findViewById(R.id.facebook_button).performClick();
		// RESULT_CANCELED with no data is how the dismissed screen answers.
		shadowOf(login).receiveResult(started(), Activity.RESULT_CANCELED, null);
		// Waits for the first alert of this test, which should carry the cancelled message.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(login.getString(R.string.sso_err_auth_cancelled),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
