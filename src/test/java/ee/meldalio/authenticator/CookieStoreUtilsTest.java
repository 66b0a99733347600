/*
 * Round-trips the SSO session cookies through shared preferences. One auth call against SsoStandIn
 * leaves one cookie, which is saved, wiped from SSOService, restored and compared. Clearing the
 * storage then empties the live set, and a later restore brings nothing back.
 */
package ee.meldalio.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ee.meldalio.sso.client.SSOService;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.sso.SsoStandIn;

@RunWith(RobolectricTestRunner.class)
public class CookieStoreUtilsTest {

	@Test
	public void backendCookiesAreSavedRestoredAndCleared() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SsoStandIn.start(app);
		SSOService sso = SSOService.getInstance();
		// SSOService is a shared instance, so it is cleared first to start from an empty cookie
		// set.
		sso.clearCookies();
		sso.submitAuth(SSOService.MAIL_SERVICE, null);
		Set<String> kept = sso.getCookies();
		assertEquals(1, kept.size());

		CookieStoreUtils.saveCookiesToSharedPreferences(app);
		sso.clearCookies();
		CookieStoreUtils.restoreCookiesFromSharedPreferences(app);
		assertEquals(kept, sso.getCookies());

		CookieStoreUtils.clearCookiesFromSharedPreferences(app);
		assertTrue(sso.getCookies().isEmpty());
		CookieStoreUtils.restoreCookiesFromSharedPreferences(app);
		assertTrue(sso.getCookies().isEmpty());
	}
}
