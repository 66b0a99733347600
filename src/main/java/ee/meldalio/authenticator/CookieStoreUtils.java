/*
 * Persists the SSOService singleton's cookie set in a private preferences file. The cookies can be
 * saved, put back into the service later, or wiped from both places at once.
 */
package ee.meldalio.authenticator;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ee.meldalio.sso.client.SSOService;

import java.util.Set;

public final class CookieStoreUtils {
	private static final String TAG = CookieStoreUtils.class.getSimpleName();
	private static final String PREFS_NAME = "LoginMethodSettings";
	private static final String PREF_COOKIES = "cookies";

	private CookieStoreUtils() {
	}

	private static SharedPreferences getCookiePreferences(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void saveCookiesToSharedPreferences(Context ctx) {
		Log.d(TAG, "saveCookiesToSharedPreferences()");
		Set<String> cookies = SSOService.getInstance().getCookies();
		Log.d(TAG, "saveCookiesToSharedPreferences cookie count: " + (cookies != null ? cookies.size() : null));
		// A null set writes nothing, so any set saved earlier stays in preferences.
		if (cookies != null) {
			SharedPreferences settings = getCookiePreferences(ctx);
			SharedPreferences.Editor editor = settings.edit();
			editor.putStringSet(PREF_COOKIES, cookies);
			// commit() writes synchronously, so the cookies are on disk when this returns.
			editor.commit();
		}
	}

	public static void restoreCookiesFromSharedPreferences(Context ctx) {
		Log.d(TAG, "restoreCookiesFromSharedPreferences()");
		SharedPreferences settings = getCookiePreferences(ctx);
		Set<String> cookies = settings.getStringSet(PREF_COOKIES, null);
		Log.d(TAG, "restoreCookiesFromSharedPreferences cookie count: " + (cookies != null ? cookies.size() : null));
		// When nothing was saved, the service's current cookies are left untouched.
		if (cookies != null) {
			SSOService.getInstance().setCookies(cookies);
		}
	}

	public static void clearCookiesFromSharedPreferences(Context ctx) {
		Log.d(TAG, "clearCookiesFromSharedPreferences()");
		SSOService.getInstance().clearCookies();
		SharedPreferences settings = getCookiePreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		// clear() removes every key in this preferences file, not only the cookie entry.
		editor.clear();
		editor.commit();
	}
}
