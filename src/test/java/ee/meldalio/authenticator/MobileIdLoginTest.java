/*
 * Drives Mobile-ID sign-in end to end under Robolectric, first through the login screen's
 * Mobile-ID fragment and then through MobileIdLogin.MobileIdActivity started from an authenticator
 * answer. The first test checks that a malformed phone number is refused with an alert, then that
 * a valid one brings up a progress dialog showing a four-digit verification code and ends with an
 * account that records Mobile-ID as its strong method and keeps the number. The second test checks
 * that cancelling the code dialog returns a cancelled error bundle. Both rely on the shared
 * helpers from MethodsKit.
 */
package ee.meldalio.authenticator;

import static ee.meldalio.authenticator.MethodsKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MobileIdLoginTest {

	@Test
	public void badNumberIsRefusedAndAGoodOnePollsShowingTheCode() throws Exception {
		LoginActivity a = loginScreen();
		View f = in(a, R.id.mobileid_fragment);
		// This number has no leading plus sign and contains a hyphen, and the test expects the
		// number-format alert rather than a login attempt.
		type(f, R.id.phoneText, "372-5555");
		f.findViewById(R.id.mobileIdButton).performClick();
		assertEquals(a.getString(R.string.sso_err_mobile_id_number_format), message(ShadowAlertDialog.getLatestAlertDialog()));

		type(f, R.id.phoneText, "+37255550001");
		f.findViewById(R.id.mobileIdButton).performClick();
		// The code is read from the first text view in the progress dialog that matches
		// "verification code", once that dialog appears.
		String shown = ((TextView) shown(until(ProgressDialog.class), "verification code").get(0)).getText().toString();
		// Formatting the resource with the regex \d{4} in place of the code, and escaping its
		// dots, turns the message into a pattern that accepts any four-digit code. Passing shown
		// as the assertion message prints the actual text if it does not match.
		assertTrue(shown, shown.matches(a.getString(R.string.sso_mobile_id_code, "\\d{4}").replace(".", "\\.")));
		Account mari = new Account("Mari Maasikas", "ee.meldalio.sso");
		loggedIn(a, mari, "strong");
		assertEquals("mobile-id", am().getUserData(mari, "tsaccount.pref_strong_auth"));
		assertEquals("+37255550001", am().getUserData(mari, "tsaccount.phonenr"));
	}

	@Test
	public void cancellingTheCodeDialogEndsCancelled() throws Exception {
		// The account already names Mobile-ID as its strong method and stores a phone number, so
		// the strong token request is answered with the Mobile-ID activity rather than the login
		// screen.
		Account acc = account("Jaan Kask", "tsaccount.pref_strong_auth", "mobile-id", "tsaccount.phonenr", "+37255550002");
		MobileIdLogin.MobileIdActivity a = start(MobileIdLogin.MobileIdActivity.class, token(authenticator(), acc, "strong"));
		// Cancelling the polling dialog is the only user action here, and the activity is expected
		// to finish with a cancelled error.
		until(ProgressDialog.class).cancel();

		Bundle b = result(a);
		assertEquals(AccountManager.ERROR_CODE_CANCELED, b.getInt("errorCode"));
		assertEquals(a.getString(R.string.sso_err_auth_cancelled), b.getString("errorMessage"));
	}
}
