/*
 * Tests Smart-ID sign-in, both from the login screen's Smart-ID fragment and from
 * SmartIdLogin.SmartIdActivity started by an authenticator answer. The login screen is expected to
 * fetch the supported countries from the server and cache them as a JSON array in the
 * "SmartIDSettings" preferences, and the country spinner then shows them. A valid national ID
 * starts polling, and the test waits for the fragment's state to receive a tokenId before it
 * checks the account. The account stores the ID as "<country>:<code>" and records Smart-ID as its
 * strong method.
 */
package ee.meldalio.authenticator;

import static ee.meldalio.authenticator.MethodsKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmartIdLoginTest {

	@Test
	public void theServersCountriesAreCachedAndAValidIdPolls() throws Exception {
		LoginActivity a = loginScreen();
		View f = in(a, R.id.smartid_fragment);
		// The country list is fetched in the background, so the test waits until the preference
		// key exists.
		until(() -> app().getSharedPreferences("SmartIDSettings", 0).contains("countries"));
		assertEquals("[\"EE\",\"LV\",\"LT\"]", app().getSharedPreferences("SmartIDSettings", 0).getString("countries", null));
		// Three entries match the three cached countries, EE, LV and LT.
		assertEquals(3, ((Spinner) f.findViewById(R.id.countrySpinner)).getCount());

		type(f, R.id.nationalIdText, "48001010021");
		f.findViewById(R.id.smartIdButton).performClick();
		// The main thread lags until the polls have the session: the code comes from the state handed over.
		LoginMethodFragment sid = (LoginMethodFragment) a.getFragmentManager().findFragmentById(R.id.smartid_fragment);
		// This waits at most 500 polls of 20 ms, about 10 seconds, for the fragment state to hold
		// a tokenId; the loop also stops at once if it appears earlier.
		for (int i = 0; i < 500 && (sid.state == null || !sid.state.has("tokenId")); i++) Thread.sleep(20);
		// The extra 300 ms gives the main thread time to finish the login after the state has
		// arrived.
		Thread.sleep(300);
		Account mari = new Account("Mari Maasikas", "ee.meldalio.sso");
		loggedIn(a, mari, "strong");
		// After login the latest dialog is still the Smart-ID progress dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The stored ID is the spinner's default country, EE, joined to the typed code with a
		// colon.
		assertEquals("EE:48001010021", am().getUserData(mari, "tsaccount.national_id"));
		assertEquals("smart-id", am().getUserData(mari, "tsaccount.pref_strong_auth"));
	}

	@Test
	public void emptyAndInvalidEstonianIdsAreRefused() throws Exception {
		LoginActivity a = loginScreen();
		View f = in(a, R.id.smartid_fragment);
		// With the ID field empty, the click is refused with the "required field missing" alert.
		f.findViewById(R.id.smartIdButton).performClick();
		assertEquals(a.getString(R.string.sso_err_required_field_missing), message(ShadowAlertDialog.getLatestAlertDialog()));
		// This differs from the accepted code 48001010021 only in its last digit, and it must be
		// refused as an invalid Estonian ID.
		type(f, R.id.nationalIdText, "48001010022");
		f.findViewById(R.id.smartIdButton).performClick();
		assertEquals(a.getString(R.string.sso_err_estonian_national_id_invalid), message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void smartIdActivityLogsInWithTheCountryAndIdOfTheAccount() throws Exception {
		// The stored ID already holds its country, LV, so the activity can log in without user
		// input.
		Account acc = account("Jaan Kask", "tsaccount.pref_strong_auth", "smart-id", "tsaccount.national_id", "LV:37505050004");
		SmartIdLogin.SmartIdActivity a = start(SmartIdLogin.SmartIdActivity.class, token(authenticator(), acc, "strong"));
		loggedIn(a, acc, "strong");
		// A successful login keeps the account's country and ID unchanged.
		assertEquals("LV:37505050004", am().getUserData(acc, "tsaccount.national_id"));
	}
}
