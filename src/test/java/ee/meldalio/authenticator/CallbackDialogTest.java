/*
 * Checks CallbackDialog on its own and inside the password login. The first test builds a dialog
 * from a hand-written state, reads its text and buttons, and checks the choice written back. The
 * second lets a wrong password bring up a retry prompt, then leaves it with Back.
 */
package ee.meldalio.authenticator;

import static ee.meldalio.authenticator.MethodsKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CallbackDialogTest {

	@Test
	public void confirmationButtonsAndTextOutputAreBuiltFromTheStateAndTheChoiceIsWritten() throws Exception {
		// Lenient JSON keeps the state short: a text output, then a confirmation with three
		// options whose chosen index starts at 0.
		JSONObject state = new JSONObject("{header:'#1', callbacks:["
				+ "{type:TextOutputCallback, output:[{name:message, value:'Code 1234'}]},"
				+ "{type:ConfirmationCallback, output:[{name:options, value:[Yes, No, Later]}], input:[{name:IDToken2, value:0}]}]}");
		// AuthenticationTask is an inner class, so it needs a PasswordLoginFragment instance to be
		// created.
		LoginMethodFragment.AuthenticationTask task = new PasswordLogin.PasswordLoginFragment().new AuthenticationTask();
		Activity activity = Robolectric.setupActivity(Activity.class);
		CallbackDialog d = new CallbackDialog(activity, state, task);
		d.show();

		assertEquals(1, shown(d, "Code 1234").size());
		// The header is not shown as text anywhere in the dialog.
		assertTrue(shown(d, "#1").isEmpty());
		// The options map in order to the positive, negative and neutral buttons.
		assertEquals("Yes", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the looper lets the click handler run before the state is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The negative click writes its option index, 1, into the confirmation's input value.
		assertEquals(1, state.getJSONArray("callbacks").getJSONObject(1).getJSONArray("input").getJSONObject(0).getInt("value"));
	}

	@Test
	public void backOnTheRetryPromptCancelsTheLogin() throws Exception {
		LoginActivity a = loginScreen();
		View f = in(a, R.id.password_login_fragment);
		type(f, R.id.mailText, "jaan");
		// This password gets a retry prompt rather than a login, which is the CallbackDialog
		// waited for below.
		type(f, R.id.passwordText, "Vale1");
		f.findViewById(R.id.loginButton).performClick();
		// Back after typing the right password cancels: the answer is not sent, so no account is signed in.
		Dialog retry = until(CallbackDialog.class);
		input(retry, "Password:").setText("Kask2024");
		retry.onBackPressed();

		// The cancel ends in an alert with the cancelled message, and no account is added.
		until(() -> a.getString(R.string.sso_err_auth_cancelled).equals(message(ShadowAlertDialog.getLatestAlertDialog())));
		assertEquals(0, am().getAccounts().length);
	}
}
