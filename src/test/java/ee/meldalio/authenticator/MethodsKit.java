package ee.meldalio.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ee.meldalio.sso.auth.AuthOptions;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.sso.SsoStandIn;

/** Plays the user and Android around the login methods (J15-J18, J22); no test of its own. */
final class MethodsKit {
	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static AccountManager am() {
		return AccountManager.get(app());
	}

	static TSAuthenticator authenticator() throws Exception {
		SsoStandIn.start(app());
		return new TSAuthenticator(app());
	}

	/** The login screen as the authenticator's addAccount intent opens it. */
	static LoginActivity loginScreen() throws Exception {
		Bundle options = new Bundle();
		options.putString("auth_options", AuthOptions.serialize(new AuthOptions()));
		Intent i = authenticator().addAccount(null, "ee.meldalio.sso", "regular", null, options)
				.getParcelable(AccountManager.KEY_INTENT);
		return Robolectric.buildActivity(LoginActivity.class, i).setup().get();
	}

	/** An account left by an earlier login, holding the given user data (key, value, ...). */
	static Account account(String name, String... data) {
		Account a = new Account(name, "ee.meldalio.sso");
		am().addAccountExplicitly(a, null, null);
		for (int i = 0; i < data.length; i += 2) am().setUserData(a, data[i], data[i + 1]);
		return a;
	}

	/** What the authenticator answers a token request of this app for the account. */
	static Bundle token(TSAuthenticator auth, Account a, String type) throws Exception {
		Bundle options = new Bundle();
		options.putInt("callerUid", Process.myUid());
		return auth.getAuthToken(null, a, type, options);
	}

	/** Starts the activity the authenticator's answer names, as AccountManager would. */
	static <T extends Activity> T start(Class<T> type, Bundle answer) {
		return Robolectric.buildActivity(type, (Intent) answer.getParcelable(AccountManager.KEY_INTENT)).setup().get();
	}

	static View in(Activity a, int fragmentId) {
		return a.getFragmentManager().findFragmentById(fragmentId).getView();
	}

	static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	static String message(Dialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/** The views of the dialog showing this text. */
	static ArrayList<View> shown(Dialog d, String text) {
		ArrayList<View> out = new ArrayList<>();
		d.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
		return out;
	}

	/** The input below a CallbackDialog prompt. */
	static EditText input(Dialog d, String prompt) {
		return (EditText) ((ViewGroup) shown(d, prompt).get(0).getParent()).getChildAt(1);
	}

	static Dialog until(Class<? extends Dialog> type) throws InterruptedException {
		until(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Lets the main looper and the background tasks run until done, for at most 30 s. */
	static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static Bundle result(Activity a) throws InterruptedException {
		until(a::isFinishing);
		return shadowOf(a).getResultIntent().getExtras();
	}

	/** Waits for the activity's result: the account bundle with the token stored for acc. */
	static Bundle loggedIn(Activity a, Account acc, String tokenType) throws InterruptedException {
		Bundle b = result(a);
		assertNotNull(b.getString(AccountManager.KEY_AUTHTOKEN));
		assertEquals(b.getString(AccountManager.KEY_AUTHTOKEN), am().peekAuthToken(acc, tokenType));
		return b;
	}
}
