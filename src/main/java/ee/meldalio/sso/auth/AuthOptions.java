/*
 * Holds the login screen settings (locale, login method, theme, progress bar and title flags) and
 * converts them to and from a JSON string. The object is Serializable, so LoginActivity can pass
 * it as an intent extra and keep it in saved state. The JSON built by serialize goes into the
 * option bundles handed to AccountManager and the account chooser. deserialize reads back what
 * serialize writes, using the same key constants.
 */
package ee.meldalio.sso.auth;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides options which are used by login screen for customization
 *
 */
public class AuthOptions implements Serializable {
	private String locale;
	private LoginMethod loginMethod;
	private Theme theme;
	/**
	 * An object built with the constructor shows the progress bar, but deserialize uses a
	 * different default when the key is absent.
	 */
	private boolean showProgressbar = true;
	private boolean hideTitle = false;

	public enum Theme {
		light,
		dark;
	}
	
	public static enum LoginMethod {
		social,
		mobileid,
		banks,
		smartid,
		email
	};
	
	public AuthOptions() {}
	
	public String getLocale() {
		return locale;
	}

	/**
	 * Sets the locale to use for authorization.
	 * 
	 * @param locale
	 *            The language to use for authorization.
	 */
	public void setLocale(String locale) {
		this.locale = locale;
	}

	public LoginMethod getLoginMethod() {
		return loginMethod;
	}

	
	public void setLoginMethod(LoginMethod loginMethod) {
		this.loginMethod = loginMethod;
	}

	public Theme getTheme() {
		return theme;
	}

	public void setTheme(Theme theme) {
		this.theme = theme;
	}
	
	public void hideProgressbar(){
		showProgressbar = false;
	}
	
	public void showProgressbar(){
		showProgressbar = true;
	}
	
	public boolean shouldShowProgressbar(){
		return showProgressbar;
	}
	
	public void setHideTitle(boolean hideTitle){
		this.hideTitle = hideTitle;
	}
	
	public boolean shouldHideTitle(){
		return hideTitle;
	}
		
	private static final String JSON_LOCALE = "locale";
	private static final String JSON_LOGIN_METHOD = "loginMethod";
	private static final String JSON_THEME = "theme";
	private static final String JSON_SHOW_PROGRESSBAR = "showProgressbar";
	private static final String JSON_HIDE_TITLE = "hideTitle";
	@Override
	public String toString(){
		return serialize(this);
	}
	
	public static String serialize(AuthOptions authOptions){
		String json = null;
		if (authOptions != null) {
			JSONObject jsonObject = new JSONObject();
			try {
				// org.json drops a key whose value is null, so a null locale, method or theme is
				// left out of the JSON rather than written as null.
				jsonObject.put(JSON_LOCALE, authOptions.getLocale());
				jsonObject.put(JSON_LOGIN_METHOD, authOptions.getLoginMethod() == null ? null : authOptions.getLoginMethod().toString());
				jsonObject.put(JSON_THEME, authOptions.getTheme() == null ? null : authOptions.getTheme().toString());
				jsonObject.put(JSON_SHOW_PROGRESSBAR, authOptions.shouldShowProgressbar());
				jsonObject.put(JSON_HIDE_TITLE, authOptions.shouldHideTitle());
			} catch (JSONException e) {
				// If a put fails, the keys already added are kept and the partial object is still
				// turned into a string.
				e.printStackTrace();
			}
			json = jsonObject.toString();
		}
		return json;
	}
	
	public static AuthOptions deserialize(String json){
		AuthOptions authOptions = new AuthOptions();
		if (json != null) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				authOptions.setLocale(jsonObject.optString(JSON_LOCALE, null));
				// Enum names must match exactly, e.g. "banks" gives LoginMethod.banks; an unknown
				// name makes valueOf throw IllegalArgumentException, which this method does not
				// catch.
				authOptions.setLoginMethod(jsonObject.has(JSON_LOGIN_METHOD) ? LoginMethod.valueOf(jsonObject.getString(JSON_LOGIN_METHOD)) : null);
				authOptions.setTheme(jsonObject.has(JSON_THEME) ? Theme.valueOf(jsonObject.getString(JSON_THEME)) : null);

				// A missing key counts as false, so JSON without showProgressbar yields an object
				// with the progress bar hidden.
				if (jsonObject.optBoolean(JSON_SHOW_PROGRESSBAR, false)) {
					authOptions.showProgressbar();
				} else {
					authOptions.hideProgressbar();
				}
				
				authOptions.setHideTitle(jsonObject.optBoolean(JSON_HIDE_TITLE, false));
			} catch (JSONException e) {
				// On malformed JSON the fields set before the failure are kept and the rest keep
				// their defaults; the returned object is never null, even for null input.
				e.printStackTrace();
			}
		}

		return authOptions;
	}

}
