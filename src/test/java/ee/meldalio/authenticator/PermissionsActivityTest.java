/*
 * Tests PermissionsActivity, the screen that asks the user whether an app with a different uid may
 * receive an account's token. start() installs a client package, gives the account a cached token
 * and calls TSAuthenticator.getAuthToken with a foreign caller uid, then launches the returned
 * intent. The answer field receives the Bundle the activity sends back through the
 * AccountAuthenticatorResponse, and allowed packages are kept per caller uid in the account user
 * data key "tsaccount.permissions_<uid>" as a comma-separated list. The second test also checks
 * that the screen finishes cancelled when its extras are missing.
 */
package ee.meldalio.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AccountManager am = AccountManager.get(app);
	private final Account mari = new Account("mari", "ee.meldalio.sso");
	/**
	 * Set by the response's onResult; it stays null if the activity never answers.
	 */
	private Bundle answer;

	// The screen as TSAuthenticator sends it to a caller without permission, answering to AccountManager.
	private Activity start() throws Exception {
		// A package with a non-localized label is installed so the screen can show "Client" as the
		// requesting app name.
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.client";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.nonLocalizedLabel = "Client";
		shadowOf(app.getPackageManager()).installPackage(pi);
		// The account is added with no password and no user data, so the permission list for the
		// caller starts empty unless a test sets it first.
		am.addAccountExplicitly(mari, null, null);
		// A cached "regular" token is what the allow path is expected to return.
		am.setAuthToken(mari, "regular", "tok1");
		Bundle options = new Bundle();
		// Uid 10123 and the client package are passed as the caller, so the request is treated as
		// coming from another app.
		options.putInt("callerUid", 10123);
		options.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, pi.packageName);
		// Only onResult records anything; onError and onRequestContinued are ignored, so error
		// outcomes are read from answer.
		AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle b) { answer = b; }
			public void onRequestContinued() {}
			public void onError(int code, String message) {}
		});
		// For a caller not yet allowed, the authenticator answers with an intent in KEY_INTENT
		// rather than a token.
		Intent intent = new TSAuthenticator(app).getAuthToken(response, mari, "regular", options)
				.getParcelable(AccountManager.KEY_INTENT);
		return Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
	}

	@Test
	public void allowStoresThePackageForTheCallerUidAndReturnsTheToken() throws Exception {
		// An earlier grant for another package under the same uid checks that allowing adds to the
		// list instead of replacing it.
		am.setUserData(mari, "tsaccount.permissions_10123", "com.example.other");
		Activity a = start();
		assertEquals("mari", ((TextView) a.findViewById(R.id.displayNameView)).getText().toString());
		assertEquals("Client", ((TextView) a.findViewById(R.id.appnameTextView)).getText().toString());

		a.findViewById(R.id.allowButton).performClick();
		// Both sides are turned into sets because the order of the comma-separated list is not
		// part of the contract.
		assertEquals(new HashSet<>(Arrays.asList("com.example.other", "com.example.client")),
				new HashSet<>(Arrays.asList(am.getUserData(mari, "tsaccount.permissions_10123").split(","))));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Allowing returns the cached token "tok1" through the AccountManager response, not only
		// through the activity result.
		assertEquals("tok1", answer.getString(AccountManager.KEY_AUTHTOKEN));
		assertEquals("mari", answer.getString(AccountManager.KEY_ACCOUNT_NAME));
	}

	@Test
	public void disallowReturnsPermissionDeniedAndMissingExtrasCancel() throws Exception {
		Activity a = start();
		a.findViewById(R.id.disallowButton).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertEquals(AccountManager.ERROR_CODE_CANCELED, answer.getInt("errorCode"));
		assertEquals(app.getString(R.string.sso_err_permission_denied), answer.getString("errorMessage"));
		// Refusing stores nothing, so no permission key is created for the uid.
		assertEquals(null, am.getUserData(mari, "tsaccount.permissions_10123"));

		// Started without any extras, the activity must finish at once with a cancelled result.
		a = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		// An account alone is not enough; without the other extras the activity still finishes
		// cancelled.
		a = Robolectric.buildActivity(PermissionsActivity.class,
				new Intent().putExtra(PermissionsActivity.KEY_ACCOUNT, mari)).setup().get();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}
}
