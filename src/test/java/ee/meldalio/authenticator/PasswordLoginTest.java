/*
 * Tests username and password login: through the login screen's password fragment, through the
 * retry dialog shown after a wrong password, and through PasswordLogin.PasswordLoginActivity when
 * the SSO server could not be reached at token time. The successful paths end with an account
 * named after the profile, "Mari Maasikas", whose stored password and preferred method reflect
 * what was typed. The mari field is shared by the tests as the account they expect to end up with.
 */
package ee.meldalio.authenticator;

import static ee.meldalio.authenticator.MethodsKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import ee.meldalio.sso.client.SSOService;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest {
	private final Account mari = new Account("Mari Maasikas", "ee.meldalio.sso");

	@Test
	public void typedMailAndPasswordGiveThePasswordAccount() throws Exception {
		LoginActivity a = loginScreen();
		View f = in(a, R.id.password_login_fragment);
		type(f, R.id.mailText, "mari");
		type(f, R.id.passwordText, "Maasikas1");
		f.findViewById(R.id.loginButton).performClick();

		// A password login is expected to give a "regular" token, not a strong one.
		loggedIn(a, mari, "regular");
		assertEquals("password", am().getUserData(mari, "tsaccount.pref_auth"));
		assertEquals("Maasikas1", am().getPassword(mari));
	}

	@Test
	public void emptyFieldIsRefusedAndAWrongPasswordIsAskedAgainWithTheNameFilled() throws Exception {
		LoginActivity a = loginScreen();
		View f = in(a, R.id.password_login_fragment);
		type(f, R.id.mailText, "mari");
		// Only the mail field is filled, so the click must be refused with the "must be filled"
		// alert before any server call.
		f.findViewById(R.id.loginButton).performClick();
		assertEquals(a.getString(R.string.sso_password_username_and_password_must_be_filled),
				message(ShadowAlertDialog.getLatestAlertDialog()));

		type(f, R.id.passwordText, "Vale1");
		f.findViewById(R.id.loginButton).performClick();
		// After the server rejects "Vale1", a CallbackDialog is shown asking again; the wait
		// returns it once it appears.
		Dialog d = until(CallbackDialog.class);
		assertFalse(shown(d, a.getString(R.string.sso_password_fake_retry_header)).isEmpty());
		// The retry dialog keeps the typed user name, so the user only needs to enter the password
		// again.
		assertEquals("mari", input(d, "User Name:").getText().toString());
		EditText password = input(d, "Password:");
		// The password field of the retry dialog masks its input.
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		password.setText("Maasikas1");
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		loggedIn(a, mari, "regular");
		assertEquals("Maasikas1", am().getPassword(mari));
	}

	@Test
	public void whenTheServerIsUnreachablePasswordLoginActivityLogsInWithTheStoredPassword() throws Exception {
		Account acc = account(mari.name, "tsaccount.uid", "mari", "tsaccount.pref_auth", "password",
				"tsaccount.username", "mari");
		am().setPassword(acc, "Maasikas1");
		TSAuthenticator auth = authenticator();
		// Port 0 lets the system choose a free port; the socket is closed when the try block ends,
		// so nothing listens there and requests to that address fail to connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			SSOService.getInstance().setAuthService("http://127.0.0.1:" + closed.getLocalPort() + "/sso/json");
		}
		// The token request is made while the server is unreachable, and the answer bundle is kept
		// so it can later start the password activity.
		Bundle answer = token(auth, acc, "regular");
		authenticator(); // the server is back

		// The answer from the failed request is expected to start PasswordLoginActivity, which
		// logs in with the stored password once the server is reachable again.
		loggedIn(start(PasswordLogin.PasswordLoginActivity.class, answer), acc, "regular");
	}
}
