/*
 * Tests Session, the process-wide holder of the signed-in account, its token, aliases, strong flag
 * and backend version. updateWith fills the session from an AccountManager result Bundle, save and
 * restore move it through an instance-state Bundle, and invalidate clears the cached token and
 * ends the server session. Account searches by uuid and version requests are asynchronous: each
 * returns a call handle, only one may be active at a time, and a callback from a cancelled call
 * must not end the call that follows it. Each test resets the static instance through reflection
 * so it starts from a new Session.
 */
package ee.meldalio.sso.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import ee.meldalio.sso.client.SSOService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;

import stubs.sso.SsoStandIn;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AccountManager am = AccountManager.get(app);
	private final ShadowAccountManager accounts = shadowOf(am);
	private final Account mari = new Account("Mari Maasikas", TSAccount.TYPE);
	/**
	 * The Session under test, created again before each test.
	 */
	private Session session;

	@Before
	public void freshSession() throws Exception {
		// Session keeps the first context for the process; each test has a new application.
		Field active = Session.class.getDeclaredField("activeSession");
		active.setAccessible(true);
		// Setting the private static field to null makes the next Session.get build a new instance
		// for this test's application.
		active.set(null, null);
		SsoStandIn.start(app);
		// The server is started before the Session is created.
		session = Session.get(app);
	}

	@Test
	public void signedInSessionAsksTheBackendAndInvalidateEndsIt() throws Exception {
		// Once a Session exists, get returns it even without a context.
		assertSame(session, Session.get(null));
		String token = SSOService.getInstance().login("mari", "Maasikas1");
		accounts.addAccount(mari);
		am.setAuthToken(mari, TSAccount.REGULAR_AUTH_TOKEN, token);
		Bundle data = new Bundle();
		data.putString(AccountManager.KEY_AUTHTOKEN, token);
		data.putString(AccountManager.KEY_ACCOUNT_NAME, mari.name);
		data.putString(AccountManager.KEY_ACCOUNT_TYPE, mari.type);
		data.putStringArrayList(TSAccount.KEY_ALIAS, new ArrayList<>(Arrays.asList("mari.maasikas")));
		// The Bundle gives the account, its token and one alias, as a token answer from
		// AccountManager would.
		session.updateWith(data);

		assertEquals(mari, session.getAccount());
		assertEquals(new HashSet<>(Arrays.asList("mari.maasikas")), session.getAliases());
		// The mail is not in the Bundle, so it has to come from the server's profile for the
		// token.
		assertEquals("mari@example.ee", session.getAttribute(SSOService.PROFILE_MAIL));
		assertTrue(session.isValid());
		// The upgrade intent carries the current token as the old session and asks for strong
		// login.
		Intent upgrade = session.getUpgradeIntent();
		assertEquals(token, upgrade.getStringExtra(LoginActivity.OLD_SESSION));
		assertTrue(upgrade.getBooleanExtra(LoginActivity.REQUEST_STRONG_AUTH, false));
		Intent login = session.getLoginIntent(false, true);
		assertEquals(mari, login.getParcelableExtra(LoginActivity.CHOSEN_ACCOUNT));
		assertTrue(login.getBooleanExtra(LoginActivity.ALWAYS_REAUTH, false));

		// Invalidate clears the cached token locally at once, while the server side ends
		// asynchronously.
		session.invalidate();
		assertNull(am.peekAuthToken(mari, TSAccount.REGULAR_AUTH_TOKEN));
		assertFalse(session.isValid());
		// This waits at most 100 polls of 100 ms, about 10 seconds, for the server to stop
		// accepting the token.
		for (int i = 0; i < 100 && SSOService.getInstance().isValid(token, false); i++) {
			Thread.sleep(100);
		}
		assertFalse(SSOService.getInstance().isValid(token, false));
	}

	@Test
	public void savedAccountComesBackAndUpdatesReplaceEveryField() {
		session.updateWith(accountBundle());
		Bundle saved = new Bundle();
		session.save(saved);
		// Restoring from null clears the account, which shows that the restore from saved below is
		// what brings it back.
		session.restore(null);
		assertNull(session.getAccount());
		session.restore(saved);
		assertEquals(mari, session.getAccount());

		// Without a type the account stays, and what the bundle lacks is cleared.
		Bundle nameOnly = new Bundle();
		nameOnly.putString(AccountManager.KEY_ACCOUNT_NAME, "Jaan Kask");
		session.updateWith(nameOnly);
		assertEquals(mari, session.getAccount());
		assertEquals("Jaan Kask", session.getDisplayName());
		// The token, strong flag and aliases are missing from nameOnly, so they are cleared rather
		// than kept.
		assertFalse(session.hasToken());
		assertFalse(session.isStrongAuth());
		assertTrue(session.getAliases().isEmpty());
	}

	@Test
	public void accountIsFoundByUuidAndOneAccountManagerCallRunsAtATime() {
		Account jaan = new Account("Jaan Kask", TSAccount.TYPE);
		accounts.addAccount(jaan);
		accounts.addAccount(mari);
		// Only mari has the feature "uuid=mari", so the search has to pick her out of the two
		// accounts.
		accounts.setFeatures(mari, new String[] {"uuid=mari"});
		session.updateWith(accountBundle());
		// The account is cleared so that only the search can set it again.
		session.restore(null);
		boolean[] called = new boolean[1];

		// The search returns a handle and runs through the main looper; the callback is run once
		// it finishes.
		Object call = session.setAccountByUuid("mari", () -> called[0] = true);
		assertTrue(session.isBackendCallActive(call));
		// A second backend call while one is active throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> session.retrieveVersion(null));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(called[0]);
		assertEquals(mari, session.getAccount());
		// Finding the account by uuid does not bring a token with it.
		assertFalse(session.hasToken());
		// Once the search has finished, no call is active.
		assertFalse(session.isBackendCallActive(null));

		// No authenticator answers yet: the version tells the failure.
		session.retrieveVersion(null);
		shadowOf(Looper.getMainLooper()).idle();
		// With no authenticator answering, the version holds a JSON object with an "exception" key
		// instead of a version.
		assertTrue(session.getVersion().startsWith("{\"exception\":"));
		accounts.addAccount(TSAccount.DUMMY_ACCOUNT);
		// The version is read as the VERSION_TOKEN of DUMMY_ACCOUNT, so caching one here makes
		// AccountManager answer with it.
		am.setAuthToken(TSAccount.DUMMY_ACCOUNT, TSAccount.VERSION_TOKEN, "{\"version_code\":2}");
		session.retrieveVersion(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("{\"version_code\":2}", session.getVersion());
	}

	@Test
	public void lateCallbackOfACancelledCallLeavesTheNextCallActive() {
		// The search is cancelled before it runs, but its callback is still queued on the main
		// looper.
		Object search = session.setAccountByUuid("mari", null);
		session.cancelBackendCall(search);
		Object version = session.retrieveVersion(null);
		// Running just that one late callback must not end the version call that started after it.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(session.isBackendCallActive(version));

		session.cancelBackendCall(version);
		// The same must hold with the two calls the other way round, with the search following a
		// cancelled version call.
		Object next = session.setAccountByUuid("mari", null);
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(session.isBackendCallActive(next));
		assertThrows(IllegalStateException.class, () -> session.retrieveVersion(null));
	}

	/**
	 * A full account Bundle with a token and the strong flag set, used as the starting state of
	 * the tests.
	 */
	private Bundle accountBundle() {
		Bundle data = new Bundle();
		data.putString(AccountManager.KEY_AUTHTOKEN, "token");
		data.putString(AccountManager.KEY_ACCOUNT_NAME, mari.name);
		data.putString(AccountManager.KEY_ACCOUNT_TYPE, mari.type);
		data.putBoolean(TSAccount.KEY_STRONG_AUTH, true);
		return data;
	}
}
