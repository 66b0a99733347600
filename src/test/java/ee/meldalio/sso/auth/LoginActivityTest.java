/*
 * Tests the client-side LoginActivity that Session starts: it opens the account chooser restricted
 * to TSAccount.TYPE, then asks AccountManager for the chosen account's token. On success the token
 * is returned in the result intent and kept in the Session. Cancellation, a wrong account type and
 * a failed request finish the screen cancelled, with a message under Session.KEY_ERROR_MESSAGE.
 * The last two tests recreate the activity while a token request or the chooser is pending, to
 * check that the new instance still finishes the login or lets the user cancel it.
 */
package ee.meldalio.sso.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Account mari = new Account("Mari Maasikas", TSAccount.TYPE);

	/** Starts the login as the app does, and answers the account chooser it opens. */
	private LoginActivity choose(int resultCode, Account chosen) {
		// The screen is started from the same intent the Session builds for the app.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
				Session.get(app).getLoginIntent(false, true)).setup().get();
		// The first activity started for a result is the account chooser, with request code 1, and
		// it may offer only this app's account type.
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, chooser.requestCode);
		assertEquals(Arrays.asList(TSAccount.TYPE),
				Arrays.asList(chooser.intent.getStringArrayExtra("allowableAccountTypes")));
		// A null chosen account stands for a chooser that returned no data.
		shadowOf(activity).receiveResult(chooser.intent, resultCode, chosen == null ? null : new Intent()
				.putExtra(AccountManager.KEY_ACCOUNT_NAME, chosen.name)
				.putExtra(AccountManager.KEY_ACCOUNT_TYPE, chosen.type));
		// Running the main looper lets the posted AccountManager callbacks finish before the
		// screen is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		return activity;
	}

	private static String message(Activity activity) {
		// Every failure path is expected to finish with RESULT_CANCELED and to carry a message.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getStringExtra(Session.KEY_ERROR_MESSAGE);
	}

	@Test
	public void chosenAccountsTokenIsReturnedAndKeptInTheSession() {
		AccountManager.get(app).addAccountExplicitly(mari, null, null);
		// The cached "T1" lets AccountManager answer without an authenticator.
		AccountManager.get(app).setAuthToken(mari, "regular", "T1");

		LoginActivity activity = choose(Activity.RESULT_OK, mari);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("T1", shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_AUTHTOKEN));
		// The token and account are kept in the process-wide Session as well as returned.
		assertEquals("T1", Session.get(app).getToken());
		assertEquals(mari, Session.get(app).getAccount());
	}

	@Test
	public void cancelledChooserOtherAccountTypeAndFailedRequestFinishCancelled() {
		assertEquals("No account was chosen.", message(choose(Activity.RESULT_CANCELED, null)));
		// The chooser's answer is checked against the allowed type, and the wrong type is named in
		// the message.
		assertEquals("The chosen account has the wrong type: com.google",
				message(choose(Activity.RESULT_OK, new Account("mari", "com.google"))));
		// No token and no authenticator: AccountManager fails the request.
		assertNotNull(message(choose(Activity.RESULT_OK, mari)));
	}

	@Test
	public void tokenRequestedBeforeRecreationIsReturnedByTheNewScreen() {
		AccountManager.get(app).addAccountExplicitly(mari, null, null);
		AccountManager.get(app).setAuthToken(mari, "regular", "T1");
		// With CHOSEN_ACCOUNT set in the intent, no chooser result is needed before the token
		// request.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
				Session.get(app).getLoginIntent(false, false).putExtra(LoginActivity.CHOSEN_ACCOUNT, mari))
				.create().start().resume();
		// The activity is recreated before the looper runs, so the token has to reach the new
		// instance.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
		assertEquals("T1", shadowOf(controller.get()).getResultIntent().getStringExtra(AccountManager.KEY_AUTHTOKEN));
	}

	@Test
	public void progressDialogAfterRecreationWhileChooserPendsCancelsTheLogin() {
		// Re-authentication: the chooser is open when the screen is recreated.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
				Session.get(app).getLoginIntent(true, true).putExtra(LoginActivity.CHOSEN_ACCOUNT, mari))
				.create().start().resume();
		controller.recreate();
		// After recreation a progress dialog is shown while the chooser result is still pending.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// Cancelling that dialog ends the login with the "Login was cancelled." message.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Login was cancelled.", message(controller.get()));
		assertTrue(controller.get().isFinishing());
	}
}
