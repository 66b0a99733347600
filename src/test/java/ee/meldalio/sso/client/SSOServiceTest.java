package ee.meldalio.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.sso.SsoStandIn;

@RunWith(RobolectricTestRunner.class)
public class SSOServiceTest {
	/**
	 * This is the same instance that SsoStandIn configures through getInstance().
	 */
	private final SSOService sso = SSOService.getInstance();

	@Before
	public void startBackend() throws Exception {
		SsoStandIn.start(RuntimeEnvironment.getApplication());
	}

	@Test
	public void loginGivesATokenForTheProfileUntilLogout() throws Exception {
		String token = sso.login("mari", "Maasikas1");

		// Three attribute names are asked for, and the size check expects exactly those three keys
		// back and no others.
		Map<String, Set<String>> profile = sso.getProfileAttributes(token, SSOService.PROFILE_UID,
				SSOService.PROFILE_OTHER_MAIL, SSOService.PROFILE_ISIKUKOOD);
		assertEquals(Collections.singleton("mari"), profile.get(SSOService.PROFILE_UID));
		assertEquals(Collections.singleton("48001010021"), profile.get(SSOService.PROFILE_ISIKUKOOD));
		assertEquals(3, profile.size());
		// The second argument of isValid asks for a strong session, so a password login passes
		// only the plain check.
		assertTrue(sso.isValid(token, false));
		assertFalse(sso.isValid(token, true));

		sso.logout(token);
		// After logout the token is refused with SSOSessionInvalidException instead of giving an
		// empty profile.
		assertThrows(SSOSessionInvalidException.class, () -> sso.getProfileAttributes(token));
		assertFalse(sso.isValid(token, false));
	}

	@Test
	public void wrongPasswordFailsAndNoSessionCheckOnlyAnswers() throws Exception {
		// A rejected password raises SSOException carrying the backend's message.
		SSOException failed = assertThrows(SSOException.class, () -> sso.login("mari", "Maasikas2"));
		assertEquals("Authentication Failed", failed.getMessage());
		// The answer is only a boolean, and no token comes back.
		assertTrue(sso.checkUsernameAndPassword("jaan", "Kask2024"));
		assertFalse(sso.checkUsernameAndPassword("jaan", "Maasikas1"));
	}

	@Test
	public void callbacksGoBackWithTheKeptCookies() throws Exception {
		sso.clearCookies();
		// A cookie kept from an earlier run is replaced by the reply's value under its name.
		sso.setCookies(Collections.singleton("amlbcookie=02; Path=/"));
		// A null step starts a new flow under MAIL_SERVICE, and the returned JSON holds the
		// callbacks to fill in.
		JSONObject step = sso.submitAuth(SSOService.MAIL_SERVICE, null);
		assertEquals(Collections.singleton("amlbcookie=01; Path=/"), sso.getCookies());
		JSONArray callbacks = step.getJSONArray("callbacks");
		// Callback 0 takes the username and callback 1 takes the password, each in the value of
		// its first input.
		callbacks.getJSONObject(0).getJSONArray("input").getJSONObject(0).put("value", "jaan");
		callbacks.getJSONObject(1).getJSONArray("input").getJSONObject(0).put("value", "Kask2024");
		// Sending the filled step back finishes the login, processResponse turns that reply into a
		// token, and getSingleAttribute reads one value from it.
		assertEquals("jaan", sso.getSingleAttribute(sso.processResponse(sso.submitAuth(SSOService.MAIL_SERVICE, step)),
				SSOService.PROFILE_UID));

		// Without the cookie the backend does not know the flow.
		step = sso.submitAuth(SSOService.MAIL_SERVICE, null);
		sso.clearCookies();
		JSONObject lost = sso.submitAuth(SSOService.MAIL_SERVICE, step);
		// processResponse raises SSOException for a reply that does not carry a finished login.
		assertThrows(SSOException.class, () -> sso.processResponse(lost));
		// Cookie values stay out of the log.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// ShadowLog holds everything logged through android.util.Log, and the message doubles
			// as the failure text.
			assertFalse(item.msg, item.msg.contains("amlbcookie=0"));
		}
	}

	@Test
	public void strongSessionPassesTheStrongCheck() throws Exception {
		// This submitAuth overload also sends HDR_USERNAME with the phone number to start the
		// midService flow.
		JSONObject reply = sso.submitAuth("midService", null,
				Collections.singletonMap(SSOService.HDR_USERNAME, "+37255550001"), null);
		// Each reply is sent back unchanged twice before processResponse turns the last one into a
		// token.
		for (int i = 0; i < 2; i++) {
			reply = sso.submitAuth("midService", reply);
		}
		assertTrue(sso.isValid(sso.processResponse(reply), true));
		// In these asserts "/a:1|/b:2" becomes "1|2", ":x" is left unchanged, and null gives null.
		assertEquals("1|2", SSOService.removeRealms("/a:1|/b:2"));
		assertEquals(":x", SSOService.removeRealms(":x"));
		assertNull(SSOService.removeRealms(null));
	}
}
