/*
 * Drives the bank login from end to end. relogin stores an account that prefers a bank and starts
 * the activity the authenticator names, and that activity opens RedirectCallbackActivity. The test
 * plays the web page itself over HTTP and then hands the page's result back through receiveResult.
 * The successful, rejected and cancelled paths are each covered, and MethodsKit.until pumps the
 * main looper while the background login finishes.
 */
package ee.meldalio.authenticator;

import static ee.meldalio.authenticator.MethodsKit.until;
import static ee.meldalio.authenticator.MethodsKit.loginScreen;
import static ee.meldalio.authenticator.ExternalLoginSteps.relogin;
import static ee.meldalio.authenticator.ExternalLoginSteps.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BankLoginTest {

	@Test
	public void returnUrlFromTheBankPageFinishesTheRedirectAndTheLoginEndsWithThatBank() throws Exception {
		// Asks TSAuthenticator for a "strong" token for an account whose preferred strong auth is
		// a bank, then starts the activity named in the answer's KEY_INTENT.
		Activity bank = relogin("strong", TSAccount.KEY_PREFERRED_STRONG_AUTH, TSAccount.AUTH_SWEDBANK);
		// The bank activity opens the redirect page by itself; started waits for that intent to
		// appear.
		Intent redirect = started();
		RedirectCallbackActivity page = Robolectric.buildActivity(RedirectCallbackActivity.class, redirect).setup().get();

		// The WebView's part: post the redirect's data to its URL and follow the page's return link.
		JSONObject cb = new JSONObject(redirect.getStringExtra("jsonState")).getJSONArray("callbacks").getJSONObject(0);
		// The first callback in jsonState carries redirectUrl and redirectData. Posting its authId
		// there returns a page whose first href is the return URL.
		HttpURLConnection http = (HttpURLConnection) new URL(JSONUtils.getCallbackOutputValueString(cb, "redirectUrl"))
				.openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(("authId=" + JSONUtils.getCallbackOutputValueMap(cb, "redirectData").get("authId")).getBytes());
		}
		// [^"]+ stops at the closing quote, so group(1) is the bare href value.
		Matcher link = Pattern.compile("href=\"([^\"]+)").matcher(
				new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(link.find());
		WebView web = page.findViewById(R.id.callbackWebview);
		// True means the client took the return URL over instead of loading it, and that finishes
		// the page with its result.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
		assertTrue(page.isFinishing());

		// Robolectric does not pass results between activities, so the page's code and intent are
		// handed to the bank activity as if it had returned.
		shadowOf(bank).receiveResult(redirect, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		// The token exchange runs in the background; until idles the main looper until the
		// activity finishes.
		until(bank::isFinishing);
		Bundle result = shadowOf(bank).getResultIntent().getExtras();
		Account account = new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), "ee.meldalio.sso");
		assertEquals("Jaan Kask", account.name);
		// The chosen bank is kept as the preferred strong auth, and the returned token is cached
		// under the "strong" type.
		assertEquals(TSAccount.AUTH_SWEDBANK, AccountManager.get(bank).getUserData(account, TSAccount.KEY_PREFERRED_STRONG_AUTH));
		assertEquals(result.getString(AccountManager.KEY_AUTHTOKEN), AccountManager.get(bank).peekAuthToken(account, "strong"));
	}

	@Test
	public void returnUrlWithoutTheParameterHandsOnItsQueryAndARejectedCodeEndsInTheServersError() throws Exception {
		Activity bank = relogin("strong", TSAccount.KEY_PREFERRED_STRONG_AUTH, TSAccount.AUTH_LHV);
		Intent redirect = started();
		RedirectCallbackActivity page = Robolectric.buildActivity(RedirectCallbackActivity.class, redirect).setup().get();
		WebView web = page.findViewById(R.id.callbackWebview);
		// An ordinary URL loads in the WebView (false), while a return URL is intercepted (true).
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://bank.example/sign-in"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "teliaapp://return?forged"));
		// The return URL has no named parameter, so its whole query, forged, is passed on as
		// RESULT_ENCODED_RESPONSE.
		assertEquals("forged", shadowOf(page).getResultIntent().getStringExtra(RedirectCallbackActivity.RESULT_ENCODED_RESPONSE));

		shadowOf(bank).receiveResult(redirect, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		until(bank::isFinishing);
		Intent result = shadowOf(bank).getResultIntent();
		// The server rejects the made-up response, so the activity ends with the remote-exception
		// code and the server's message.
		assertEquals(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, result.getIntExtra("errorCode", 0));
		assertEquals("Authentication Failed", result.getStringExtra("errorMessage"));
	}

	@Test
	public void eachBankButtonOpensItsServicesPageAndDismissOrBackCancels() throws Exception {
		int[] buttons = {R.id.swedbank_button, R.id.seb_button, R.id.nordea_button, R.id.danske_button,
				R.id.krediidipank_button, R.id.lhv_button};
		// buttons[i] and services[i] pair up by index.
		String[] services = {"swedService", "sebService", "nordeaIPService", "danskeService", "kredService", "lhvService"};
		Activity login = loginScreen();
		for (int i = 0; i < buttons.length; i++) {
			login.findViewById(buttons[i]).performClick();
			Intent redirect = started();
			// The trailing quote makes the match exact: "sebService" followed by a quote would not
			// match a name such as sebServiceX.
			assertTrue(redirect.getStringExtra("jsonState").contains(services[i] + "\""));
			RedirectCallbackActivity page = Robolectric.buildActivity(RedirectCallbackActivity.class, redirect).setup().get();
			// Even indexes leave through the dismiss button and odd ones through Back, so each
			// exit is tried three times across the six banks.
			if (i % 2 == 0) {
				page.findViewById(R.id.callbackDismiss).performClick();
			} else {
				page.onBackPressed();
			}
			assertTrue(page.isFinishing());
			// The same login screen is reused, so the wait must see a new dialog; otherwise the
			// previous cancel alert would end it at once.
			Dialog before = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(login).receiveResult(redirect, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
			until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
			assertEquals(login.getString(R.string.sso_err_auth_cancelled),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}
}
