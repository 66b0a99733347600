/*
 * Covers the dummy login method. An id made only of spaces is refused with an alert. A typed id
 * creates an account of that name holding the dummy preference and the id, and an account that
 * already holds this data gets a token with no screen.
 */
package ee.meldalio.authenticator;

import static ee.meldalio.authenticator.MethodsKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DummyLoginTest {

	@Test
	public void blankIdIsRefusedAndATypedOneLogsIn() throws Exception {
		LoginActivity a = loginScreen();
		View f = in(a, R.id.dummy_login_fragment);
		// Spaces alone count as blank, and the refusal is shown as an alert message.
		type(f, R.id.dummyText, "  ");
		f.findViewById(R.id.loginButton).performClick();
		assertEquals(a.getString(R.string.sso_dummy_must_be_filled), message(ShadowAlertDialog.getLatestAlertDialog()));

		type(f, R.id.dummyText, "tester7");
		f.findViewById(R.id.loginButton).performClick();
		Account acc = new Account("tester7", "ee.meldalio.sso");
		loggedIn(a, acc, "regular");
		assertEquals("dummy", am().getUserData(acc, "tsaccount.pref_auth"));
		assertEquals("tester7", am().getUserData(acc, "tsaccount.dummy"));
	}

	@Test
	public void theStoredIdLogsInAgainSilently() throws Exception {
		// User data is given as key and value pairs: uid, preferred auth and the dummy id.
		Account acc = account("tester8", "tsaccount.uid", "tester8", "tsaccount.pref_auth", "dummy", "tsaccount.dummy", "tester8");
		Bundle b = token(authenticator(), acc, "regular");
		assertNotNull(b.getString(AccountManager.KEY_AUTHTOKEN));
		assertEquals(b.getString(AccountManager.KEY_AUTHTOKEN), am().peekAuthToken(acc, "regular"));
	}
}
