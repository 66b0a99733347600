/*
 * Tests TSAccount.tokenToAccountBundle, which turns an SSO token plus extra fields into an
 * AccountManager account and a result Bundle. The tests cover a new user, a name clash with
 * another user's account, merging accounts found by uid or by an alias, storing a strong token
 * under "strong", updating the password only when the server accepts it, and the error bundle
 * returned when the server cannot be reached. The server used by SSOService is set up again before
 * each test through SsoStandIn.start.
 */
package ee.meldalio.authenticator;

import static ee.meldalio.authenticator.MethodsKit.account;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Bundle;

import ee.meldalio.sso.client.SSOService;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.sso.SsoStandIn;

@RunWith(RobolectricTestRunner.class)
public class TSAccountTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AccountManager am = AccountManager.get(app);
	private final SSOService sso = SSOService.getInstance();

	@Before
	public void standIn() throws Exception {
		// Runs before each test so that every test starts with a reachable SSO server.
		SsoStandIn.start(app);
	}

	@Test
	public void newUserGetsAnAccountWithProfileFieldsPasswordAndToken() throws Exception {
		// The password login supplies the token the account is built from.
		String token = sso.login("mari", "Maasikas1");
		Bundle b = new Bundle();
		b.putString("tsaccount.username", "mari");
		// The password travels in the input Bundle; the test later checks that it reaches only the
		// account.
		b.putString("USER_PASSWORD", "Maasikas1");
		b.putString("tsaccount.pref_auth", "password");

		// The returned Bundle replaces b, so later checks read the result, not the input.
		b = TSAccount.tokenToAccountBundle(app, token, b);
		// The account name is the profile's display name, "Mari Maasikas", not the login name
		// "mari".
		Account acc = new Account("Mari Maasikas", "ee.meldalio.sso");
		assertArrayEquals(new Account[] {acc}, am.getAccountsByType("ee.meldalio.sso"));
		assertEquals(acc.name, b.getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(token, b.getString(AccountManager.KEY_AUTHTOKEN));
		assertEquals(token, am.peekAuthToken(acc, "regular"));
		// A password token is not strong.
		assertFalse(b.getBoolean("tsaccount.strong_auth"));
		// Aliases come back as a string list, while mail addresses below come back joined by
		// commas.
		assertEquals(Arrays.asList("mari", "mari.maasikas"), b.getStringArrayList("tsaccount.alias"));
		assertEquals("mari@example.ee,mari.maasikas@example.com", b.getString("tsaccount.mail"));
		assertEquals("48001010021", b.getString("tsaccount.isikukood"));
		// Regular fields and the password go to the account only.
		assertEquals("Maasikas1", am.getPassword(acc));
		assertEquals("mari", am.getUserData(acc, "tsaccount.username"));
		assertEquals("password", am.getUserData(acc, "tsaccount.pref_auth"));
		// These two keys are removed from the result, so the password is not passed on to callers.
		assertFalse(b.containsKey("tsaccount.username") || b.containsKey("USER_PASSWORD"));
	}

	@Test
	public void aNewUserNamedLikeAnotherUsersAccountGetsAnAccountOfItsOwn() throws Exception {
		// This account has the same display name but belongs to uid "mari2", so it must not be
		// reused for "mari".
		Account other = account("Mari Maasikas", "tsaccount.uid", "mari2");
		am.setAuthToken(other, "regular", "other-token");
		Bundle b = TSAccount.tokenToAccountBundle(app, sso.login("mari", "Maasikas1"), new Bundle());
		// The new account's name is read from the result because it cannot be "Mari Maasikas",
		// which is already taken.
		Account mari = new Account(b.getString(AccountManager.KEY_ACCOUNT_NAME), "ee.meldalio.sso");
		assertEquals(2, am.getAccountsByType("ee.meldalio.sso").length);
		assertEquals("mari", am.getUserData(mari, "tsaccount.uid"));
		assertEquals("mari2", am.getUserData(other, "tsaccount.uid"));
		// The other user's cached token is left as it was.
		assertEquals("other-token", am.peekAuthToken(other, "regular"));
	}

	@Test
	public void accountsKnownByUidOrAliasMergeAndAStrongTokenIsStoredAsStrong() throws Exception {
		// One account is known by the uid "mari" and another by "mari.maasikas", one of mari's
		// aliases; both are expected to merge into a single account.
		account("mari", "tsaccount.uid", "mari");
		Account alias = account("Mari M", "tsaccount.uid", "mari.maasikas");
		// The password and phone number are set only on the alias account, so the checks below
		// show they survive the merge.
		am.setPassword(alias, "Maasikas1");
		am.setUserData(alias, "tsaccount.phonenr", "+37255550001");
		// Mobile-ID answers on the second poll.
		JSONObject state = sso.submitAuth("midService", null,
				Collections.singletonMap("X-OpenAM-Username", "+37255550001"), null);
		// The inner call is the first poll and the outer call the second, which the existing
		// comment says is when Mobile-ID answers.
		state = sso.submitAuth("midService", sso.submitAuth("midService", state));
		String token = sso.processResponse(state);

		Bundle b = TSAccount.tokenToAccountBundle(app, token, new Bundle());
		Account[] left = am.getAccountsByType("ee.meldalio.sso");
		assertEquals(1, left.length);
		assertEquals(left[0].name, b.getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals("Maasikas1", am.getPassword(left[0]));
		assertEquals("+37255550001", am.getUserData(left[0], "tsaccount.phonenr"));
		assertTrue(b.getBoolean("tsaccount.strong_auth"));
		// A Mobile-ID token is stored under "strong" and flagged strong in the result.
		assertEquals(token, am.peekAuthToken(left[0], "strong"));
	}

	@Test
	public void updatedPasswordKeptOnlyIfTheServerTakesItAndServerDownFails() throws Exception {
		Account jaan = account("Jaan Kask", "tsaccount.uid", "jaan");
		am.setUserData(jaan, "tsaccount.username", "jaan");
		am.setPassword(jaan, "old");
		String token = sso.login("jaan", "Kask2024");
		Bundle b = new Bundle();
		// The server refuses "wrong", so the key is dropped from the result and the stored
		// password stays "old".
		b.putString("tsaccount.updated_password", "wrong");
		assertFalse(TSAccount.tokenToAccountBundle(app, token, b).containsKey("tsaccount.updated_password"));
		assertEquals("old", am.getPassword(jaan));
		// The same Bundle is reused with the password the server accepts, and now it replaces the
		// stored one.
		b.putString("tsaccount.updated_password", "Kask2024");
		TSAccount.tokenToAccountBundle(app, token, b);
		assertEquals("Kask2024", am.getPassword(jaan));

		// Nothing listens on port 1 of the loopback address, so the next call cannot reach the
		// server.
		sso.setAuthService("http://127.0.0.1:1/sso/json/");
		b = TSAccount.tokenToAccountBundle(app, token, new Bundle());
		// The server is restored right after the failing call and before any assertion that could
		// throw.
		SsoStandIn.start(app);
		assertEquals(3, b.getInt(AccountManager.KEY_ERROR_CODE));
		// The error message is the communication-failure string.
		assertEquals(app.getString(R.string.sso_err_communication_failure), b.getString(AccountManager.KEY_ERROR_MESSAGE));
	}
}
