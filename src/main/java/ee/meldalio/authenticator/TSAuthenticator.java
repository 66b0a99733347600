/*
 * Serves the platform's account authenticator calls for SSO accounts. getAuthToken does one of
 * three things: it answers a version request with JSON about the providing and calling apps,
 * rejects unknown token types, or checks that the calling uid and package are allowed. In the last
 * case it returns a cached token that still validates, or else reauthenticates. Reauthentication
 * uses the account's preferred login method from getLoginMethod and falls back to an interactive
 * LoginActivity intent; a caller without permission gets a PermissionsActivity intent instead.
 * Valid tokens go through TSAccount.tokenToAccountBundle so the result carries the same profile
 * fields as a fresh login.
 */
package ee.meldalio.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import ee.meldalio.sso.client.SSOException;
import ee.meldalio.sso.client.SSOService;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authenticator for "ee.meldalio.sso" accounts. Token types are "regular", "strong" and
 * "request.version", which returns version information instead of a token.
 */
class TSAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used for AccountManager access, strings, intents and package lookups; it is the context
     * passed in by the binding service.
     */
    private final Context mContext;

    private static final String TAG = "TSAuthenticator";

    /**
     * Points the shared SSOService at a backend chosen from the context and records the
     * authenticator version. A missing package is only logged, which leaves the service's earlier
     * setting in place.
     */
    public TSAuthenticator(Context context) {
        super(context);
        Log.i(TAG, "SSO Authenticator 0.7.0-HEAD-5446e9f 2");
        mContext = context;
        Log.d(TAG, "mContext = " + mContext);
        Log.d(TAG, "mContext.getPackageName() = " + mContext.getPackageName());
        try {
            SSOService.getInstance().setAuthServiceByContext(context);
            SSOService.getInstance().setAuthenticatorVersion("0.7.0-HEAD-5446e9f");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG,"Failed to set default SSO backend URL", e);
        }
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        Log.d(TAG, "addAccount(" + response + ", " + accountType + ", " + authTokenType + ", " +
                Arrays.toString(requiredFeatures) + ", " + options + ")");

        // Always defers to the interactive login screen with no account, so the requested account
        // type and features are not checked here.
        return bundleWithIntent(newInteractiveLoginIntent(response, /* no account */ null, authTokenType, options));
    }

    /**
     * The regular preference is used unless strong auth is required or no regular method is
     * stored; in those cases the strong preference is read. Example: regular "google" and strong
     * "mobile-id" give GoogleLogin for a regular request and MobileIdLogin for a strong one. A
     * null result means there is no stored or known method.
     */
    private LoginMethod getLoginMethod(AccountManager am, Account acc, boolean isStrongRequired) {
        // Get the correct login method based on the account

        LoginMethod lm = null;

        Log.d(TAG, "getLoginMethod for " + acc);
        String type = am.getUserData(acc, TSAccount.KEY_PREFERRED_AUTH);
        Log.d(TAG, "getLoginMethod regular auth method: " + type);
        if (type == null && !isStrongRequired) {
            Log.e(TAG, "App wanted regular auth, we have only strong here?");
        }
        if (type == null || isStrongRequired) {
            // If it's strong auth, use the defined method
            type = am.getUserData(acc, TSAccount.KEY_PREFERRED_STRONG_AUTH);
            Log.d(TAG, "getLoginMethod strong auth method: " + type);
        }
        if (type != null) {
            switch (type) {
                case TSAccount.AUTH_PASSWORD:
                    lm = new PasswordLogin();
                    break;
                case TSAccount.AUTH_GOOGLE:
                    lm = new GoogleLogin();
                    break;
                case TSAccount.AUTH_FACEBOOK:
                    lm = new FacebookLogin();
                    break;
                case TSAccount.AUTH_MOBILE_ID:
                    lm = new MobileIdLogin();
                    break;
                case TSAccount.AUTH_SMART_ID:
                    lm = new SmartIdLogin();
                    break;
                case TSAccount.AUTH_SWEDBANK:
                    lm = new SwedbankLogin();
                    break;
                case TSAccount.AUTH_SEB:
                    lm = new SEBLogin();
                    break;
                case TSAccount.AUTH_NORDEA:
                    lm = new NordeaLogin();
                    break;
                case TSAccount.AUTH_DANSKE:
                    lm = new DanskeLogin();
                    break;
                case TSAccount.AUTH_KREDIIDIPANK:
                    lm = new KrediidipankLogin();
                    break;
                case TSAccount.AUTH_LHV:
                    lm = new LHVLogin();
                    break;
                case TSAccount.AUTH_DUMMY:
                    lm = new DummyLogin();
                    break;
                default:
                    Log.e(TAG, "Invalid preferred auth type: " + type);
                    break;
            }
        }
        return lm;
    }

    /**
     * Grants access to the authenticator's own uid. Any other caller needs its package name in the
     * comma-separated list stored for this account under the permissions prefix plus its uid.
     * Example: key tsaccount.permissions_10123 holding "a.b,c.d" admits package c.d calling from
     * uid 10123. Options without callerUid read as 0.
     */
    private boolean checkPermissions(Account account, Bundle options, AccountManager am) {
        Log.d(TAG, "checkPermissions(" + account + ", " + options + ", " + am + ")");

        int uid = options.getInt("callerUid");
        boolean res = false;
        String requestingPkg = options.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME);
        if (uid == android.os.Process.myUid()) {
            Log.d(TAG, "It's me, permission granted.");
            res = true;
        } else {
            // At this point we want to check the permissions of other package.

            String pkgs = am.getUserData(account, TSAccount.KEY_PERMISSIONS + uid);
            Log.d(TAG, "Stored permission-string: " + pkgs);
            // Matching is exact, and no stored list means no grant.
            for (String p: (pkgs == null ? new String[0] : pkgs.split(","))) {
                Log.d(TAG, "comparing permissions for " + p + " vs " + requestingPkg);
                if (p.equals(requestingPkg)) {
                    res = true;
                    break;
                }
            }
            if (!res) {
                Log.d(TAG, "no permissions for us today?");
            }
        }
        return res;
    }

    private Bundle bundleWithIntent(Intent i) {
        Bundle b = new Bundle();
        b.putParcelable(AccountManager.KEY_INTENT, i);
        return b;
    }

    private Bundle bundleWithMessage(int errorCode, String message) {
        return TSAccount.errorBundle(errorCode, message, new Bundle());
    }

    /**
     * The response travels with the intent, so the launched activity delivers the final result to
     * the AccountManager caller.
     */
    private Intent newPermissionsActivityIntent(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return new Intent(mContext, PermissionsActivity.class)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
                .putExtra("permissions.account", account)
                .putExtra("permissions.auth_token_type", authTokenType)
                .putExtra("permissions.requesting_uid", options.getInt("callerUid", -1))
                .putExtra("permissions.package_name", options.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME))
                .putExtra("permissions.options", options);
    }

    private Bundle errorWrapper(Bundle b) {
        // Helper for AuthToken methods: makes sense to wrap b in order to form a more sane error,
        // for example in case b == null
        return b == null ? bundleWithMessage(1, mContext.getString(R.string.sso_err_unspecified_login_failure)) : b;
    }

    /**
     * The account is null when called from addAccount, and set when getAuthToken has no silent way
     * to reauthenticate.
     */
    private Intent newInteractiveLoginIntent(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return new Intent(mContext, LoginActivity.class)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
                .putExtra("LoginActivity.account", account)
                .putExtra("LoginActivity.authTokenType", authTokenType)
                .putExtra("LoginActivity.options", options);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
        final String authTokenType, Bundle options) throws NetworkErrorException {

        options.containsKey("anything"); // HACK: make the bundle 'unparcel' itself before it gets logged
        Log.d(TAG, "getAuthToken(" + response + ", " + account + ", " + authTokenType + ", " + options + ")");

        Bundle b2;

        // Version requests skip the permission check and need no stored token.
        if ("request.version".equals(authTokenType)) {
            b2 = versionBundle(options);

        } else if (!("regular".equals(authTokenType) || "strong".equals(authTokenType))) {
            Log.d(TAG, "invalid authTokenType " + authTokenType);
            b2 = bundleWithMessage(
                AccountManager.ERROR_CODE_BAD_ARGUMENTS,
                "invalid authTokenType");

        } else {
            // The token type strings double as the AccountManager token types that tokens are
            // cached under.
            boolean strongAuthRequired = "strong".equals(authTokenType);
            AccountManager am = AccountManager.get(mContext);

            boolean hasPermission = checkPermissions(account, options, am);

            if (!hasPermission) {
                // Ask the user to grant the permissions
                b2 = bundleWithIntent(newPermissionsActivityIntent( response, account, authTokenType, options ) );

            } else {
                String token = am.peekAuthToken(account, authTokenType);
                Log.e(TAG, "peekAuthToken(" + account + ", " + authTokenType + ") gave: " + (token == null ? "null" : "a token"));
                // If we're not after strong auth but user has no regular one, try fall back on strong auth (but not from the other side)
                if (token == null && !strongAuthRequired && null == am.getUserData(account, TSAccount.KEY_PREFERRED_AUTH)) {
                    Log.d(TAG, "User has no regular auth method defined, will try strong token");
                    token = am.peekAuthToken(account, "strong");
                }
                // A cached token that fails validation at the required level is treated as absent.
                if (token == null || !SSOService.getInstance().isValid(token, strongAuthRequired)) {
                    Log.d(TAG, "token is not valid, need to acquire new token");
                    token = null;
                }
                // With "Automatic reauthentication" set to false, even a valid token is not reused
                // and the login path runs; the option defaults to true.
                if (!TextUtils.isEmpty(token) && options.getBoolean("Automatic reauthentication", true)) {
                    Log.d(TAG, "Nonempty token");
                    Bundle result = new Bundle();
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                    result.putString(AccountManager.KEY_AUTHTOKEN, token);
                    // We need pref_strong_auth there
                    if (strongAuthRequired) {
                        // tokenToAccountBundle writes this value back to the account and removes
                        // it from the result.
                        result.putString(TSAccount.KEY_PREFERRED_STRONG_AUTH, am.getUserData(account, TSAccount.KEY_PREFERRED_STRONG_AUTH));
                    }
                    // Refreshes the profile data and stores the token again; the result may be an
                    // error bundle on network failure.
                    b2 = TSAccount.tokenToAccountBundle(mContext, token, result);
                } else {
                    // Check if we want to restore the cookies or clear them
                    String oldSession = options.getString("old_session");
                    if (oldSession != null) {
                        CookieStoreUtils.restoreCookiesFromSharedPreferences(mContext);
                    } else {
                        CookieStoreUtils.clearCookiesFromSharedPreferences(mContext);
                    }
                    Log.d(TAG, "Empty auth token or reauth always, checking for ways to reauth");
                    // Cookies are restored or cleared above, before any login method runs.
                    LoginMethod lm = getLoginMethod(am, account, strongAuthRequired);

                    if (lm == null) {
                        Log.d(TAG, "No login method found for this level? Trying generic login window");
                        b2 = bundleWithIntent(newInteractiveLoginIntent(response, account, authTokenType, options));
                    } else {
                        try {
                            // errorWrapper turns a null login result into a generic error bundle;
                            // SSO failures reach AccountManager as network errors.
                            b2 = errorWrapper(lm.login(response, SSOService.getInstance(), mContext, am, account));
                        } catch (SSOException ex) {
                            Log.d(TAG, "Login failed: " + ex.getMessage(), ex);
                            throw new NetworkErrorException(ex.getMessage(), ex);
                        }
                    }
                }
            }
        }
        return b2;
    }

    /**
     * The JSON is returned in the authtoken slot, with "request.version" as the account name.
     * Example token:
     * {"version_name":"0.7.0-HEAD-5446e9f","version_code":2,"providing_app":{...},"calling_app":{...}}.
     * An unknown calling package gives the generic error bundle.
     */
    private Bundle versionBundle(Bundle options) {
        JSONObject jo = new JSONObject();
        Bundle b2;
        try {
            jo.put("version_name", "0.7.0-HEAD-5446e9f").put("version_code", 2)
              .put("providing_app", getAppInfo(mContext.getPackageName(), android.os.Process.myUid()))
              .put("calling_app", getAppInfo(options.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME), options.getInt("callerUid")));
            b2 = new Bundle();
            b2.putString(AccountManager.KEY_ACCOUNT_TYPE, "ee.meldalio.sso");
            b2.putString(AccountManager.KEY_ACCOUNT_NAME, "request.version");
            b2.putString(AccountManager.KEY_AUTHTOKEN, jo.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Could not form JSON to return to the caller");
            b2 = errorWrapper(null);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not ask packagemanager about myself?", e);
            b2 = errorWrapper(null);
        }

        return b2;
    }

    /**
     * versionCode is the platform's integer field; the uid is taken from the caller and not looked
     * up.
     */
    private JSONObject getAppInfo(String packageName, int uid) throws JSONException, PackageManager.NameNotFoundException {
        PackageInfo pi = mContext.getPackageManager().getPackageInfo(packageName, 0);
        return new JSONObject().put("package_name", pi.packageName)
            .put("version_name", pi.versionName)
            .put("version_code", pi.versionCode)
            .put("uid", uid);
    }

    /**
     * Unknown types get the type name with " (label)" appended, for example "request.version
     * (label)".
     */
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        String res;
        switch (authTokenType) {
            case "regular":
                res = mContext.getString(R.string.sso_token_label_regular);
                break;
            case "strong":
                res = mContext.getString(R.string.sso_token_label_strong);
                break;
            default:
                res = authTokenType + " (label)";
        }
        return res;
    }

    /**
     * The result is true only if every recognised feature holds; unrecognised features are
     * ignored, and a null or empty list gives true. Checking stops at the first failing feature.
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
            Account account, String[] features) throws NetworkErrorException {
        Log.d(TAG, "hasFeatures(" + response + ", " + account + ", " + Arrays.toString(features) + ")");
        // hasFeature("uuid"): is one of the aliases this?
        boolean res = true;
        AccountManager am = AccountManager.get(mContext);

        if (features != null) {
            for (String feat: features) {

                // Checks whether any of the given ids is among the account's aliases
                if (feat.startsWith("uuid=")) {
                    // Accounts without a stored alias list fall back to their uid, and then to an
                    // empty string.
                    String aliases = am.getUserData(account, "tsaccount.alias");

                    if (aliases == null) {
                        aliases = am.getUserData(account, "tsaccount.uid");
                    }
                    if (aliases == null) {
                        aliases = "";
                    }

                    boolean matches = false;
                    // Any one listed id suffices: "uuid=x,u1" matches stored "u1,a".
                    for (String alias: feat.substring(5).split(",")) {
                        // Each id must equal one of the stored ids, so "u1" does not match
                        // stored "u12,a".
                        if (matches || Arrays.asList(aliases.split(",")).contains(alias)) {
                            matches = true;
                        }
                    }
                    res &= matches;
                } else if ("hasRegularAuth".equals(feat)) {
                    res &= am.getUserData(account, TSAccount.KEY_PREFERRED_AUTH) != null;
                } else if ("hasStrongAuth".equals(feat)) {
                    res &= am.getUserData(account, TSAccount.KEY_PREFERRED_STRONG_AUTH) != null;
                } else if ("hasIsikukood".equals(feat)) {
                    res &= am.getUserData(account, "tsaccount.isikukood") != null;
                }
                if (!res) {
                    break;
                }
            }
        }
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, res);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        Log.d(TAG, "editProperties(" + response + ", " + accountType + ")");
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        Log.d(TAG, "confirmCredentials(" + response + ", " + account + ", " + options + ")");
        return null;
    }

    /**
     * Credential confirmation and updates are not handled here; null is returned after a log
     * entry.
     */
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
            Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        Log.d(TAG, "updateCredentials(" + response + ", " + account + ", " + authTokenType + ", " + options + ")");

        return null;
    }


}
