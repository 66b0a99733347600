/*
 * Turns a fresh SSO auth token into an AccountManager account and a filled result bundle.
 * tokenToAccountBundle fetches profile attributes for the token and collects the uid and aliases.
 * It passes them to findAndMergeAccountsByUids, which folds every stored account with a matching
 * uid into one; if none match, a new account named by display name is added. Identity values and
 * regularFields are moved from the bundle into the account's user data with setAndClear, the token
 * is stored under the strong or regular type, and uid, alias and national-id values are read back
 * into the bundle. Failures replace the bundle's contents through errorBundle.
 */
package ee.meldalio.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import ee.meldalio.sso.client.SSOService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Moves SSO profile data between result bundles and the AccountManager user data of
 * "ee.meldalio.sso" accounts, and merges accounts that turn out to belong to the same user.
 */
class TSAccount extends ee.meldalio.sso.auth.TSAccount {

    private static final String TAG = "TSAccount";

    // Fields for the AccountManager
    public static final String KEY_USERNAME = "tsaccount.username";
    /**
     * Mail is only put into the returned bundle as a comma-joined list; unlike the regularFields
     * keys, it is not copied into account user data.
     */
    public static final String KEY_MAIL = "tsaccount.mail";
    /**
     * Bundle-only input: the password under this key is stored on the account only after the SSO
     * service accepts it together with the account's stored username.
     */
    public static final String KEY_UPDATED_PASSWORD = "tsaccount.updated_password";
    public static final String KEY_NATIONAL_ID = "tsaccount.national_id";
    public static final String KEY_FB_SESSION = "tsaccount.fb_session";
    public static final String KEY_PHONE_NUMBER = "tsaccount.phonenr";
    public static final String KEY_GOOGLE_USERNAME = "tsaccount.google_username";
    /**
     * Used as a prefix: TSAuthenticator appends the caller's numeric uid to form a per-app key,
     * whose value is a comma-separated list of allowed package names.
     */
    public static final String KEY_PERMISSIONS = "tsaccount.permissions_";
    /**
     * Both preference keys hold one of the AUTH_* names below, which TSAuthenticator maps to a
     * login class; any other value gives no login method.
     */
    public static final String KEY_PREFERRED_AUTH = "tsaccount.pref_auth";
    public static final String KEY_PREFERRED_STRONG_AUTH = "tsaccount.pref_strong_auth";
    public static final String KEY_DUMMY = "tsaccount.dummy";

    public static final String AUTH_PASSWORD = "password";
    public static final String AUTH_GOOGLE = "google";
    public static final String AUTH_FACEBOOK = "facebook";
    public static final String AUTH_MOBILE_ID = "mobile-id";
    public static final String AUTH_SMART_ID = "smart-id";
    public static final String AUTH_SWEDBANK = "swedbank";
    public static final String AUTH_SEB = "seb";
    public static final String AUTH_NORDEA = "nordea";
    public static final String AUTH_DANSKE = "danske";
    public static final String AUTH_KREDIIDIPANK = "krediidipank";
    public static final String AUTH_LHV = "lhv";
    public static final String AUTH_DUMMY = "dummy";


    /**
     * Keys copied one to one between bundle and account user data, both when merging accounts and
     * when storing a token's bundle. A key that is absent leaves the stored value untouched. The
     * national-id value is included under its literal key name.
     */
    private static final String[] regularFields = new String[] {
        KEY_USERNAME,
        KEY_GOOGLE_USERNAME,
        KEY_FB_SESSION,
        KEY_PHONE_NUMBER,
        KEY_NATIONAL_ID,
        "tsaccount.isikukood",
        KEY_PREFERRED_AUTH,
        KEY_PREFERRED_STRONG_AUTH,
        KEY_DUMMY
    };
    // Fields that Intent Extra may contain instead of AuthToken for UI
    public static final String KEY_ERROR_MESSAGE = "errorMessage";
    public static final String KEY_ERROR_CODE = "errorCode";

    /**
     * Copies only a non-null value, so a field missing on the account being removed never erases
     * what the kept account holds. A value present on both accounts is overwritten by the removed
     * account's value.
     */
    private static void mergeField(String key, Account to, Account from, AccountManager am) {
        // private helper for the account merger method below
        String val = am.getUserData(from, key);
        if (val != null) {
            am.setUserData(to, key, val);
        }
    }

    /**
     * Returns null when no account's stored uid is in the set. Otherwise the HashSet's first
     * element is kept, so which duplicate survives is not fixed by name or age. Each other match
     * then overwrites the kept account's password and regularFields in iteration order and is
     * removed. Example: uids {u1, a7} matching account A (uid u1) and account B (uid a7) leaves a
     * single account holding both sets of data.
     */
    private static Account findAndMergeAccountsByUids(AccountManager am, Set<String> uids) {
        /* Find out if account for that username exists. The username may be known as any
        * of the given uids/aliases, so all of them are checked and matching accounts are merged.
        */
        Log.d(TAG, "findAndMergeAccountsByUids(" + uids + ")");

        Set<Account> found = new HashSet<>();
        for (Account acc : am.getAccountsByType("ee.meldalio.sso")) {
            Log.d(TAG, "Checking account " + acc + ", uid = " + am.getUserData(acc, "tsaccount.uid"));
            // Only the stored uid is compared; an account's stored alias list is not consulted
            // here.
            if (uids.contains(am.getUserData(acc, "tsaccount.uid"))) {
                found.add(acc);
            }
        }
        Log.d(TAG, "found: " + found);

        Account res;
        if (found.size() == 0) {
            res = null;
        } else {
            Log.d(TAG, "Found more than zero, merging..");
            res = found.iterator().next();
            found.remove(res);
            for (Account toRemove : found) {
                // Here we merge all our previous data into the 'main' account
                Log.d(TAG, "merging and removing: " + toRemove);
                // password is kind of special
                if (am.getPassword(toRemove) != null) {
                    am.setPassword(res, am.getPassword(toRemove));
                }
                for (String key : regularFields) {
                    mergeField(key, res, toRemove, am);
                }
                // Removal is started without a callback, so its outcome is not awaited before the
                // kept account is returned.
                am.removeAccount(toRemove, null, null);
            }
            Log.d(TAG, "Returning merged account: " + res);
        }

        return res;
    }

    /**
     * Removing the key after storing it keeps account fields out of the bundle handed back, except
     * those put back explicitly at the end.
     */
    private static void setAndClear(AccountManager am, Account acc, Bundle b, String key) {
        setNonNullData(am, acc, b, key);
        b.remove(key);
    }

    /**
     * Copies only when the key is present; a present key that maps to null is written to the
     * account as null.
     */
    private static void setNonNullData(AccountManager am, Account acc, Bundle b, String key) {
        if (b.containsKey(key)) {
            Log.d(TAG, "Setting value for '" + key + "'");
            am.setUserData(acc, key, b.getString(key));
        }
    }

    /**
     * Clears the bundle first so no partial account or token data reaches the caller alongside the
     * error; it mutates and returns the same bundle.
     */
    static Bundle errorBundle(int errorCode, String message, Bundle b) {
        b.clear();
        b.putString(KEY_ERROR_MESSAGE, message);
        b.putInt(KEY_ERROR_CODE, errorCode);
        return b;
    }

    /**
     * Returns the bundle it was given, either filled with account name, type, token and profile
     * data or reduced to an error.
     */
    static Bundle tokenToAccountBundle(Context ctx, String token, Bundle b) {
        /* This is supposed to be called just after we get new AuthToken and need to pass that along
         * The bundle is passed just to initialize extra things such as username and mail (and UPDATED_PASSWORD)
         */

        if (b == null) {
            throw new IllegalStateException("Bundle must not be null");
        }
        if (token == null) {
            // An error the caller already placed in the bundle is kept; otherwise code 1 with a
            // generic message is used.
            if (!b.containsKey(KEY_ERROR_MESSAGE)) {
                errorBundle(1, ctx.getString(R.string.sso_err_unspecified_login_failure), b);
            }
            Log.d(TAG, "No token", new Exception());
            return b;
        }

        // Most of the data is stored back into the bundle.
        SSOService sso = SSOService.getInstance();
        AccountManager am = AccountManager.get(ctx);
        // Cookies are saved before the profile request, so a later getAuthToken that passes an old
        // session can restore them.
        CookieStoreUtils.saveCookiesToSharedPreferences(ctx);

        Map<String, Set<String>> attributes;
        try {
            attributes = sso.getProfileAttributes(
                token,
                "display-name",
                "uid",
                "alias",
                "mail",
                "other-mail",
                "isikukood",
                "AuthLevel"
            );
        } catch (IOException ex) {
            Log.e(TAG, "Failed to load attributes", ex);
            b = errorBundle(AccountManager.ERROR_CODE_NETWORK_ERROR, ctx.getString(R.string.sso_err_communication_failure), b);
            return b;
        }
        final String displayName = SSOService.valueOf(attributes.get("display-name"));
        final String uid = SSOService.valueOf(attributes.get("uid"));
        final Set<String> aliases = attributes.get("alias");
        Log.d(TAG, "displayname = '" + displayName + '"');
        Log.d(TAG, "uid = " + uid);
        Log.d(TAG, "aliases = " + aliases);
        Log.d(TAG, "mail = " + attributes.get("mail"));
        Log.d(TAG, "other-mail = " + attributes.get("other-mail"));

        // Example: uid u1 with aliases {a, b} gives the alias string "u1,a,b" (alias order follows
        // the set's iteration); with no aliases it is just "u1".
        b.putString("tsaccount.uid", uid);
        b.putString("tsaccount.display-name", displayName);
        // per UUID/UID/ALIAS concept, join the alias
        b.putString("tsaccount.alias", uid + (aliases != null && !aliases.isEmpty() ? "," + TextUtils.join(",", aliases) : ""));

        // The first mail value leads and other-mail values follow, comma-joined. Without a mail
        // value, other-mail is dropped and KEY_MAIL is not set.
        if (attributes.get("mail") != null && !attributes.get("mail").isEmpty()) {
            StringBuilder mail = new StringBuilder(SSOService.valueOf(attributes.get("mail")));
            if (attributes.get("other-mail") != null) {
                for (String m: attributes.get("other-mail")) {
                    mail.append(",").append(m);
                }
            }
            b.putString(KEY_MAIL, mail.toString());
        }

        if (attributes.containsKey("isikukood")) {
            b.putString("tsaccount.isikukood", SSOService.valueOf(attributes.get("isikukood")));
        }

        // The uid and every alias are searched, so an account stored under any of them is found.
        Set<String> alluids = new HashSet<>();
        alluids.add(uid);
        if (aliases != null) {
            alluids.addAll(aliases);
        }
        Account acc = findAndMergeAccountsByUids(am, alluids);

        if (acc != null) {
            b.putString(AccountManager.KEY_ACCOUNT_NAME, acc.name);
            b.putString(AccountManager.KEY_ACCOUNT_TYPE, acc.type);
        } else {
            // We don't have an account with that name. Create it!
            acc = new Account(displayName, "ee.meldalio.sso");
            b.putString(AccountManager.KEY_ACCOUNT_NAME, acc.name);
            b.putString(AccountManager.KEY_ACCOUNT_TYPE, acc.type);
            if (!am.addAccountExplicitly(acc, null, null)) {
                Log.e(TAG, "Failed to add a new account?");
                // The name is taken. An account there with a stored uid is another user's (the same
                // uid would have been found above), so this user's account is named with its uid.
                if (am.getUserData(acc, "tsaccount.uid") != null) {
                    // If the taken name has no stored uid, acc keeps pointing at that existing
                    // account, which then receives this user's data below.
                    acc = new Account(displayName + " (" + uid + ")", "ee.meldalio.sso");
                    b.putString(AccountManager.KEY_ACCOUNT_NAME, acc.name);
                    am.addAccountExplicitly(acc, null, null);
                }
            }
        }
        // These three values are stored and removed; uid and alias are put back from storage at
        // the end, with alias as a list.
        setAndClear(am, acc, b, "tsaccount.uid");
        setAndClear(am, acc, b, "tsaccount.alias");
        setAndClear(am, acc, b, "tsaccount.display-name");

        // Strong only when AuthLevel, with realms stripped, is exactly "2". The flag chooses the
        // token type that the token is saved under.
        b.putBoolean("tsaccount.strong_auth",
            "2".equals(SSOService.removeRealms(SSOService.valueOf(attributes.get("AuthLevel"))))
        );
        String tokenType = authTokenTypeFor(b.getBoolean("tsaccount.strong_auth"));
        Log.e(TAG, "setAuthToken(" + acc + ", " + tokenType + ")");

        am.setAuthToken(acc, tokenType, token);

        // A plain password supplied by the caller is stored on the account and removed before the
        // bundle is returned.
        if (b.getString("USER_PASSWORD") != null) {
            am.setPassword(acc, b.getString("USER_PASSWORD"));
            b.remove("USER_PASSWORD");
        }

        // Fields absent from the bundle keep the account's earlier values.
        for (String key : regularFields) {
            setAndClear(am, acc, b, key);
        }

        // Verify and store the updated password
        try {
            // The new password is saved only if the SSO service accepts it for the stored
            // username; otherwise it is discarded. In both cases it is removed from the bundle.
            if (b.containsKey(KEY_UPDATED_PASSWORD)) {
                String username = am.getUserData(acc, KEY_USERNAME);
                String password = b.getString(KEY_UPDATED_PASSWORD);
                if (username != null && sso.checkUsernameAndPassword(username, password)) {
                    am.setPassword(acc, password);
                }
                b.remove(KEY_UPDATED_PASSWORD);
            }
        } catch (IOException ex) {
            Log.d(TAG, "Failed to check updated password?", ex);
            // At this point the account and token are already stored; only the returned bundle is
            // replaced by the error.
            b = errorBundle(AccountManager.ERROR_CODE_NETWORK_ERROR, ctx.getString(R.string.sso_err_communication_failure), b);
            return b;
        }

        b.putString(AccountManager.KEY_AUTHTOKEN, token);

        // Restore all the data from account to the bundle
        b.putString("tsaccount.isikukood", am.getUserData(acc, "tsaccount.isikukood"));
        if (am.getUserData(acc, "tsaccount.isikukood") != null) {
            b.putString("tsaccount.isikukood", am.getUserData(acc, "tsaccount.isikukood"));
        }
        b.putString("tsaccount.uid", am.getUserData(acc, "tsaccount.uid"));
        // The stored alias string is split back into a list, so callers get aliases as an
        // ArrayList; for example "u1,a" becomes [u1, a].
        b.putStringArrayList("tsaccount.alias", new ArrayList<>(Arrays.asList(am.getUserData(acc, "tsaccount.alias").split(","))));

        Log.d(TAG, "converted token to bundle with keys: " + b.keySet());
        return b;
    }
}
