/*
 * Checks how LoginActivity lays itself out from what TSAuthenticator puts into its intent. It
 * covers which login blocks and bodies show, the title texts, the theme colours and the accordion
 * indicators. The cases are new users, known accounts with and without an old session, and
 * "strong" upgrades. The helpers start the activity from the authenticator's answer and read
 * twelve views' visibility as one string. They also resolve colours and drawables so they can be
 * compared with resource ids.
 */
package ee.meldalio.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ee.meldalio.sso.auth.AuthOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * Instance fields are set up again for each test, so each test gets a fresh authenticator.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final TSAuthenticator auth = new TSAuthenticator(app);
	private final Account mari = new Account("mari", "ee.meldalio.sso");
	private Activity a;

	// The options bundle the client library hands to AccountManager.
	private static Bundle options(AuthOptions.Theme theme, String oldSession) {
		AuthOptions o = new AuthOptions();
		o.setTheme(theme);
		Bundle b = new Bundle();
		b.putString("auth_options", AuthOptions.serialize(o));
		b.putString("old_session", oldSession);
		// callerUid is this process's uid, so the request comes from the app itself.
		b.putInt("callerUid", Process.myUid());
		return b;
	}

	/**
	 * Each call replaces a, so text, shown, indicator and assertTheme read the newest screen.
	 */
	private ActivityController<LoginActivity> start(Bundle authenticatorAnswer) {
		Intent intent = authenticatorAnswer.getParcelable(AccountManager.KEY_INTENT);
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
		a = controller.get();
		return controller;
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// 'V' or 'G' per view: secure, bank, Smart-ID, social, password, dummy blocks, then their bodies.
	private String shown() {
		StringBuilder s = new StringBuilder();
		for (int id : new int[] {R.id.secureLoginLayoutBlock, R.id.bankLoginLayoutBlock, R.id.smartIdLoginLayoutBlock,
				R.id.socialMediaLayoutBlock, R.id.passwordLoginLayoutBlock, R.id.dummyLoginLayoutBlock, 0,
				R.id.secureLoginLayout, R.id.bankLoginLayout, R.id.smartIdLoginLayout, R.id.socialMediaLayout,
				R.id.passwordLoginLayout, R.id.dummyLoginLayout}) {
			// The 0 entry prints a space between the two groups. For example, "VVVVVV GGGVGG"
			// means all six blocks show and only the fourth body, social media, is open.
			s.append(id == 0 ? " " : a.findViewById(id).getVisibility() == View.VISIBLE ? "V" : "G");
		}
		return s.toString();
	}

	private int indicator(int id) {
		// getCreatedFromResId gives the drawable's resource id, so the expanded or collapsed icon
		// can be compared with R.drawable ids.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void assertTheme(int background, int cancelText, int separator) {
		TypedValue v = new TypedValue();
		// v.data holds the resolved window background colour, compared with the colour resource.
		a.getTheme().resolveAttribute(android.R.attr.windowBackground, v, true);
		assertEquals(app.getColor(background), v.data);
		assertEquals(app.getColor(cancelText), ((Button) a.findViewById(R.id.cancelButton)).getCurrentTextColor());
		// The separator is found by its tag inside the cancel block, and its background is read as
		// a ColorDrawable.
		assertEquals(app.getColor(separator), ((android.graphics.drawable.ColorDrawable) a.findViewById(R.id.cancelLayoutBlock)
				.findViewWithTag("separator_item").getBackground()).getColor());
	}

	@Test
	public void newUserChoosesAmongAllBlocksInTheAccordionAndCancels() throws Exception {
		start(auth.addAccount(null, "ee.meldalio.sso", "regular", null, options(null, null)));

		assertEquals(app.getString(R.string.sso_activity_login_title), text(R.id.titleText));
		assertEquals(app.getString(R.string.sso_activity_login_note), text(R.id.titleDescription));
		// A new user sees every block, with only the social body open, and the dark theme.
		assertEquals("VVVVVV GGGVGG", shown());
		assertTheme(R.color.background_dark, R.color.gray_text_light, R.color.gray_line);
		assertEquals(R.drawable.ic_expindicator_isexpanded_dark, indicator(R.id.groupIndicator));
		assertEquals(R.drawable.ic_expindicator_notexpanded_dark, indicator(R.id.groupIndicator4));

		// Opening the bank body closes the social one, and the two indicators swap icons.
		a.findViewById(R.id.expander_item_bank).performClick();
		assertEquals("VVVVVV GVGGGG", shown());
		assertEquals(R.drawable.ic_expindicator_notexpanded_dark, indicator(R.id.groupIndicator));
		assertEquals(R.drawable.ic_expindicator_isexpanded_dark, indicator(R.id.groupIndicator4));

		a.findViewById(R.id.cancelButton).performClick();
		assertTrue(a.isFinishing());
		// Cancel finishes with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void withNoOptionsTheScreenOpensWithTheDefaults() throws Exception {
		// A null options bundle gives the same new-user layout as empty options.
		start(auth.addAccount(null, "ee.meldalio.sso", "regular", null, null));
		assertEquals("VVVVVV GGGVGG", shown());
		// An intent built without the authenticator also falls back to the defaults.
		a = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
		assertEquals("VVVVVV GGGVGG", shown());
		assertTheme(R.color.background_dark, R.color.gray_text_light, R.color.gray_line);
	}

	@Test
	public void knownAccountReLoginAddAndUpgradeTitlesAndBlocks() throws Exception {
		// A light theme with an old session gives the light colours and the "session has ended"
		// text, with only the social and password blocks shown.
		start(auth.getAuthToken(null, mari, "regular", options(AuthOptions.Theme.light, "s1")));
		assertEquals(app.getString(R.string.sso_login_title_log_in), text(R.id.titleText));
		assertTrue(text(R.id.titleDescription), text(R.id.titleDescription).startsWith("Your session as mari has ended"));
		assertEquals("GGGVVG GGGVGG", shown());
		assertTheme(R.color.background_light, R.color.gray_text, R.color.gray_line_light);
		assertEquals(R.drawable.ic_expindicator_isexpanded_light, indicator(R.id.groupIndicator));
		assertEquals(R.drawable.ic_expindicator_notexpanded_light, indicator(R.id.groupIndicator2));

		start(auth.getAuthToken(null, mari, "regular", options(null, null)));
		// Without an old session, the description becomes the add-user explanation.
		assertEquals(app.getString(R.string.sso_explain_add_user), text(R.id.titleDescription));

		start(auth.getAuthToken(null, mari, "strong", options(null, "s1")));
		assertEquals(app.getString(R.string.sso_login_title_log_in), text(R.id.titleText));
		assertTrue(text(R.id.titleDescription), text(R.id.titleDescription).startsWith("To continue as mari,"));
		// A "strong" request shows the secure, bank, Smart-ID and dummy blocks, with the secure
		// body open.
		assertEquals("VVVGGV VGGGGG", shown());
	}

	@Test
	public void theFifthRotationWithinTheWindowShowsTheToast() throws Exception {
		ActivityController<LoginActivity> controller = start(auth.addAccount(null, "ee.meldalio.sso", "regular", null,
				options(null, null)));
		// Rotations alternate between landscape and portrait, and before each one no toast may
		// have appeared yet.
		for (int i = 1; i <= 5; i++) {
			assertNull(ShadowToast.getLatestToast());
			RuntimeEnvironment.setQualifiers(i % 2 == 1 ? "+land" : "+port");
			controller.configurationChange();
		}
		// The toast appears only after the fifth change.
		assertEquals("SSO Authenticator 0.7.0-HEAD-5446e9f 2 com.jalderix.telekom.melu", ShadowToast.getTextOfLatestToast());
	}
}
