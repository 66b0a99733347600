package ee.meldalio.sso.auth;

import android.accounts.Account;

/**
 * Constants class to hold relevant values to SSO AccountManager
 * 
 */
public class TSAccount {
    public static final String TYPE = "ee.meldalio.sso";

    public static final String REGULAR_AUTH_TOKEN = "regular";

    public static final String STRONG_AUTH_TOKEN = "strong";

    public static final String ERROR_TOKEN = "request.error";

    public static final String VERSION_TOKEN = "request.version";

    public static final String KEY_DISPLAY_NAME = "tsaccount.display-name";

    public static final String KEY_ISIKUKOOD = "tsaccount.isikukood";

    public static final String KEY_STRONG_AUTH = "tsaccount.strong_auth";

    public static final String KEY_UID = "tsaccount.uid";

    public static final String KEY_ALIAS = "tsaccount.alias";

    /**
     * Option key passed to getAuthToken; true (the authenticator's default) lets it return a
     * valid cached token, false makes it start a new login.
     */
    public static final String REAUTH = "Automatic reauthentication";

    /**
     * Placeholder account with TYPE as both name and type, used by Session for the version
     * request.
     */
    public static final Account DUMMY_ACCOUNT = new Account(TYPE, TYPE);

    /**
     * true gives "strong" and false gives "regular".
     */
    public static String authTokenTypeFor(boolean strongAuth) {
        return strongAuth ? STRONG_AUTH_TOKEN : REGULAR_AUTH_TOKEN;
    }
}
