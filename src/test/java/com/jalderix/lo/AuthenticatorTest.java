/*
 * Tests Authenticator's single sign-on flow against SSOService. authenticate starts the SSO
 * LoginActivity with extras built from its arguments, and the activity result becomes an engine
 * callback. The user id is kept in the activity's preferences, and logout invalidates the token
 * and clears both the session and the stored id. A stored id with a matching account leads to a
 * strong login on that account, a cancel reports onAuthCancel, and an error message is shown and
 * then retried.
 */
package com.jalderix.lo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import ee.meldalio.sso.auth.AuthOptions;
import ee.meldalio.sso.auth.LoginActivity;
import ee.meldalio.sso.auth.Session;
import ee.meldalio.sso.auth.TSAccount;
import ee.meldalio.sso.client.SSOService;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.sso.SsoStandIn;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

	private LoActivity activity;

	/** What the SSO client's LoginActivity returns for a sign-in. */
	private static Intent signedIn(String name, String token) {
		// The account name and the uid extra carry the same value.
		return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name)
				.putExtra(AccountManager.KEY_ACCOUNT_TYPE, TSAccount.TYPE)
				.putExtra(AccountManager.KEY_AUTHTOKEN, token).putExtra(TSAccount.KEY_UID, name);
	}

	/** Answers the login intent the app started last, and returns what reached the engine. */
	private String answer(IntentForResult login, int result, Intent data) throws Exception {
		// The log is created before the result is delivered, so it catches the callback that
		// result triggers.
		EngineLog engine = new EngineLog();
		shadowOf(activity).receiveResult(login.intent, result, data);
		return Engine.strip(engine.await("callback"));
	}

	private IntentForResult login() {
		// Idling first makes sure a login started from posted work has been recorded.
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		return login;
	}

	private LoActivity start() throws Exception {
		// Session keeps the first context of its process; each test plays a new process.
		Field session = Session.class.getDeclaredField("activeSession");
		session.setAccessible(true);
		// Nulling the field makes the next Session use bind to this test's activity instead of an
		// earlier test's.
		session.set(null, null);
		activity = Robolectric.buildActivity(LoActivity.class).setup().get();
		SsoStandIn.start(activity);
		shadowOf(activity).getNextStartedActivityForResult(); // the permission request
		return activity;
	}

	@Test
	public void signInSendsTheTokenAndSignOutEndsTheSession() throws Exception {
		// The id 7 comes back as the second word of every engine callback.
		Authenticator auth = new Authenticator(Engine.bridge(start()), 7);
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);

		auth.authenticate("et", false, true);
		IntentForResult login = login();
		// authenticate("et", false, true) leads to strong auth off, always-reauth on, the social
		// login method and locale et.
		assertFalse(login.intent.getBooleanExtra(LoginActivity.REQUEST_STRONG_AUTH, true));
		assertTrue(login.intent.getBooleanExtra(LoginActivity.ALWAYS_REAUTH, false));
		AuthOptions options = (AuthOptions) login.intent.getSerializableExtra(LoginActivity.AUTH_OPTIONS);
		assertEquals(AuthOptions.LoginMethod.social, options.getLoginMethod());
		assertEquals("et", options.getLocale());

		String token = SSOService.getInstance().login("mari", "Maasikas1");
		// With no stored id, the callback has an empty field before mari, hence the two spaces.
		assertEquals("callback 7 onReceiveToken " + token + "  mari", answer(login, Activity.RESULT_OK, signedIn("mari", token)));
		assertEquals(token, activity.getSsoSession().getToken());
		assertEquals("mari", prefs.getString(Authenticator.SSO_UUID, null));
		// The token must never appear in the liblo log.
		assertTrue(ShadowLog.getLogsForTag("liblo").stream().noneMatch(l -> l.msg.contains(token)));

		auth.logout("et");
		// Logout invalidates the token asynchronously, so the check polls up to 100 times at 50
		// ms, about 5 s in all.
		for (int i = 0; i < 100 && SSOService.getInstance().isValid(token, false); i++) {
			Thread.sleep(50);
		}
		assertFalse(SSOService.getInstance().isValid(token, false));
		assertNull(activity.getSsoSession().getToken());
		assertNull(prefs.getString(Authenticator.SSO_UUID, null));
	}

	@Test
	public void storedUuidStrongLoginCancelAndErrorRetry() throws Exception {
		Authenticator auth = new Authenticator(Engine.bridge(start()), 7);
		// A stored uuid, plus an account with the matching feature uuid=jaan, lets authenticate
		// pick that account.
		activity.getPreferences(Context.MODE_PRIVATE).edit().putString(Authenticator.SSO_UUID, "jaan").commit();
		Account jaan = new Account("jaan", TSAccount.TYPE);
		shadowOf(AccountManager.get(activity)).addAccount(jaan);
		shadowOf(AccountManager.get(activity)).setFeatures(jaan, new String[] {"uuid=jaan"});

		auth.authenticate("en", true, false);
		IntentForResult upgrade = login();
		// Strong auth is requested, with the stored account already chosen.
		assertTrue(upgrade.intent.getBooleanExtra(LoginActivity.REQUEST_STRONG_AUTH, false));
		assertEquals(jaan, upgrade.intent.getParcelableExtra(LoginActivity.CHOSEN_ACCOUNT));
		// The result names mari, yet both trailing fields read jaan.
		assertEquals("callback 7 onReceiveToken t2 jaan jaan", answer(upgrade, Activity.RESULT_OK, signedIn("mari", "t2")));

		auth.authenticate("en", false, false);
		// A cancelled result reports onAuthCancel.
		assertEquals("callback 7 onAuthCancel", answer(login(), Activity.RESULT_CANCELED, null));

		auth.authenticate("en", false, false);
		// An OK result carrying errorMessage shows it in a dialog, and dismissing the dialog
		// starts a new login with always-reauth on.
		shadowOf(activity).receiveResult(login().intent, Activity.RESULT_OK, new Intent().putExtra("errorMessage", "Vale parool"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Vale parool", shadowOf(dialog).getMessage());
		dialog.dismiss();
		assertTrue(login().intent.getBooleanExtra(LoginActivity.ALWAYS_REAUTH, false));
	}
}
