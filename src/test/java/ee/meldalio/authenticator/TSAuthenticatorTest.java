/*
 * Tests TSAuthenticator directly and through the IAccountAuthenticator binder returned by
 * TSAuthenticatorService. getAuthToken answers in one of three ways: with a token in a Bundle,
 * with an intent to the login, Mobile-ID or permissions screen, or with an error. The answer
 * depends on the requested token type, on whether the caller's uid and package are allowed, on any
 * cached token and on the login method stored in the account. The helpers caller, own and intent
 * build the caller options and check which activity an answered intent targets. The remaining
 * tests cover the version request, password login failures, token labels and hasFeatures.
 */
package ee.meldalio.authenticator;

import static ee.meldalio.authenticator.MethodsKit.account;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Process;

import ee.meldalio.sso.client.SSOService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.sso.SsoStandIn;

@RunWith(RobolectricTestRunner.class)
public class TSAuthenticatorTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AccountManager am = AccountManager.get(app);
	/**
	 * One response is shared by the direct calls; the test with the cached token checks that this
	 * same object is handed to the Mobile-ID activity.
	 */
	private final AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new Response());

	/** Plays the account manager's end of the binder. */
	private static class Response extends IAccountAuthenticatorResponse.Stub {
		/**
		 * The last Bundle sent through onResult.
		 */
		Bundle result;
		/**
		 * The last error, as the code and message joined by a space.
		 */
		String error;

		public void onResult(Bundle b) {
			result = b;
		}

		public void onRequestContinued() {
		}

		public void onError(int code, String message) {
			error = code + " " + message;
		}
	}

	@Before
	public void standIn() throws Exception {
		// Runs before each test so every test starts with a reachable SSO server.
		SsoStandIn.start(app);
	}

	/** The options AccountManager adds for a caller. */
	private static Bundle caller(int uid, String pkg) {
		Bundle options = new Bundle();
		options.putInt("callerUid", uid);
		options.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, pkg);
		return options;
	}

	/**
	 * Caller options for this process's own uid and package, which the tests expect to get tokens
	 * without the permission screen.
	 */
	private Bundle own() {
		return caller(Process.myUid(), app.getPackageName());
	}

	/**
	 * Reads the KEY_INTENT answer and fails the test unless it targets the given activity class.
	 */
	private static Intent intent(Bundle b, Class<?> activity) {
		Intent intent = b.getParcelable(AccountManager.KEY_INTENT);
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void boundAuthenticatorAddsAccountsAndSignsInAgainWithTheStoredPassword() throws Exception {
		// The framework's authenticator Transport checks this permission on every binder call, so
		// the calls below would be rejected without it.
		shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		// Binding with ACTION_AUTHENTICATOR_INTENT returns the binder AccountManager would use, so
		// these calls go through the same path as real requests.
		IAccountAuthenticator binder = IAccountAuthenticator.Stub.asInterface(Robolectric
				.buildService(TSAuthenticatorService.class).create().get()
				.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
		Response r = new Response();

		// Adding an account is answered with the login screen, which carries the response so it
		// can report back to AccountManager.
		binder.addAccount(r, "ee.meldalio.sso", "regular", null, new Bundle());
		assertNotNull(intent(r.result, LoginActivity.class)
				.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

		Account mari = account("mari", "tsaccount.uid", "mari", "tsaccount.username", "mari",
				"tsaccount.pref_auth", "password");
		am.setPassword(mari, "Maasikas1");
		// With a stored username, password and the password method, the authenticator logs in by
		// itself and caches the new token.
		binder.getAuthToken(r, mari, "regular", own());
		assertEquals("mari", r.result.getString(AccountManager.KEY_ACCOUNT_NAME));
		assertNotNull(r.result.getString(AccountManager.KEY_AUTHTOKEN));
		assertEquals(r.result.getString(AccountManager.KEY_AUTHTOKEN), am.peekAuthToken(mari, "regular"));
	}

	@Test
	public void versionBadTypeAndPermissionsForOtherCallers() throws Exception {
		TSAuthenticator auth = new TSAuthenticator(app);
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		Account jaan = account("jaan");

		// The "request.version" token type does not log in: the token is a JSON object describing
		// the providing app and the calling app, and the account name is set to the token type.
		Bundle version = auth.getAuthToken(response, jaan, "request.version", caller(10123, "com.other"));
		JSONObject json = new JSONObject(version.getString(AccountManager.KEY_AUTHTOKEN));
		assertEquals("request.version", version.getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(app.getPackageName(), json.getJSONObject("providing_app").getString("package_name"));
		assertEquals(10123, json.getJSONObject("calling_app").getInt("uid"));

		// An unknown token type such as "other" gives BAD_ARGUMENTS even for this process's own
		// caller.
		assertEquals(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
				auth.getAuthToken(response, jaan, "other", own()).getInt(AccountManager.KEY_ERROR_CODE));

		// Uid 10123 has no stored permission for this account, so it is sent to the permissions
		// screen along with its uid and package.
		Intent ask = intent(auth.getAuthToken(response, jaan, "regular", caller(10123, "com.other")),
				PermissionsActivity.class);
		assertEquals(10123, ask.getIntExtra("permissions.requesting_uid", 0));
		assertEquals("com.other", ask.getStringExtra("permissions.package_name"));

		// Once allowed, and with no token or stored method, the caller gets the login screen.
		am.setUserData(jaan, "tsaccount.permissions_10123", "com.x,com.other");
		// The login screen receives the account and the requested token type, here "strong".
		Intent login = intent(auth.getAuthToken(response, jaan, "strong", caller(10123, "com.other")),
				LoginActivity.class);
		assertEquals(jaan, login.getParcelableExtra("LoginActivity.account"));
		assertEquals("strong", login.getStringExtra("LoginActivity.authTokenType"));
	}

	@Test
	public void cachedTokenServesWhileValidForTheLevelElseTheStoredMethodLogsIn() throws Exception {
		TSAuthenticator auth = new TSAuthenticator(app);
		String token = SSOService.getInstance().login("jaan", "Kask2024");
		Account jaan = account("jaan", "tsaccount.uid", "jaan", "tsaccount.pref_strong_auth", "mobile-id",
				"tsaccount.phonenr", "+37255550002");
		// Only a strong token is cached, and no regular method is stored.
		am.setAuthToken(jaan, "strong", token);

		// No regular method stored: a regular request takes the strong token, which the server still takes.
		Bundle b = auth.getAuthToken(response, jaan, "regular", own());
		assertEquals(token, b.getString(AccountManager.KEY_AUTHTOKEN));
		assertEquals("jaan", b.getString(AccountManager.KEY_ACCOUNT_NAME));

		// A password login is not strong: Mobile-ID is asked for.
		Intent mid = intent(auth.getAuthToken(response, jaan, "strong", own()), MobileIdLogin.MobileIdActivity.class);
		// The same response object is passed on, so the Mobile-ID activity can answer the original
		// request.
		assertSame(response, mid.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
		// The phone number comes from the account's "tsaccount.phonenr" and is sent under the
		// extra "phoneno".
		assertEquals("+37255550002", mid.getStringExtra("phoneno"));
	}

	@Test
	public void passwordLoginFailuresReachAccountManager() throws Exception {
		TSAuthenticator auth = new TSAuthenticator(app);
		Account mari = account("mari", "tsaccount.username", "mari", "tsaccount.pref_auth", "password");

		// With the password method chosen but no password stored, the failure comes back as an
		// error Bundle.
		Bundle b = auth.getAuthToken(response, mari, "regular", own());
		assertEquals(1, b.getInt(AccountManager.KEY_ERROR_CODE));
		assertEquals("Login failed.", b.getString(AccountManager.KEY_ERROR_MESSAGE));

		// A stored password that the server rejects makes getAuthToken throw NetworkErrorException
		// instead of returning a Bundle.
		am.setPassword(mari, "wrong");
		try {
			auth.getAuthToken(response, mari, "regular", own());
			fail();
		} catch (NetworkErrorException e) {
			assertEquals("Authentication Failed", e.getMessage());
		}
	}

	@Test
	public void labelsAndFeatures() throws Exception {
		TSAuthenticator auth = new TSAuthenticator(app);
		// Known types have fixed labels; the version type's label is the type followed by "
		// (label)".
		assertEquals("Regular login", auth.getAuthTokenLabel("regular"));
		assertEquals("Strong login (Mobile-ID, Smart-ID or bank)", auth.getAuthTokenLabel("strong"));
		assertEquals("request.version (label)", auth.getAuthTokenLabel("request.version"));

		Account mari = account("mari", "tsaccount.alias", "mari,mari.maasikas", "tsaccount.pref_auth", "password",
				"tsaccount.isikukood", "48001010021");
		Account jaan = account("jaan", "tsaccount.uid", "jaan");
		// "uuid=x,mari.maasikas" matches because one of the listed ids is among mari's aliases,
		// even though "x" is not; hasRegularAuth follows from the stored password method, and
		// hasIsikukood from the stored ID code.
		assertTrue(features(auth, mari, "uuid=x,mari.maasikas", "hasRegularAuth", "hasIsikukood"));
		// No strong method is stored for mari, so hasStrongAuth is false.
		assertFalse(features(auth, mari, "hasStrongAuth"));
		assertFalse(features(auth, mari, "uuid=jaan"));
		// For jaan, the uuid feature is matched against the stored uid.
		assertTrue(features(auth, jaan, "uuid=jaan"));
	}

	/**
	 * Returns KEY_BOOLEAN_RESULT, which by the AccountManager contract is true only when the
	 * account has all the listed features.
	 */
	private boolean features(TSAuthenticator auth, Account acc, String... features) throws Exception {
		return auth.hasFeatures(response, acc, features).getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
	}
}
