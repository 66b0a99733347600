/*
 * Keeps the single process-wide SSO session: the current account, its auth token, the profile
 * details that came with it, and a version string fetched through AccountManager. LoginActivity
 * fills it through updateWith after a login, and callers build login and upgrade intents from it
 * and read the token and attributes back. The asynchronous AccountManager calls setAccountByUuid
 * and retrieveVersion share one future field under the Session lock, so only one can run at a
 * time. Each returns that future as a handle for cancelBackendCall and isBackendCallActive.
 * Attribute lookups go to SSOService with the current token.
 */
package ee.meldalio.sso.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import ee.meldalio.sso.client.SSOService;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {

    public static final String KEY_ERROR_MESSAGE = "errorMessage";

    private static Session activeSession = null;

    private static final String TAG = "SSO.Session";
    private static final String KEY_SSO_ACCOUNT = "SSO.account";

    private Context ctx = null;
    private String currentToken = null;
    private Account currentAccount = null;
    private String displayName = null;
    private String isikukood = null;
    private String uuid = null;
    private Set<String> aliases = null;
    private String version = null;

    private boolean strongAuth;

    /**
     * Handle of the one running AccountManager call, or null; it is read and written only while
     * holding the Session lock.
     */
    private AccountManagerFuture future = null;

    private Session(Context ctx) {
        this.ctx = ctx;
        try {
			// The auth service is configured from the context of the first get call; a
			// NameNotFoundException becomes the unchecked FailedToSetAuthService, so get can throw
			// it.
			SSOService.getInstance().setAuthServiceByContext(ctx);
		} catch (PackageManager.NameNotFoundException e) {
			throw new FailedToSetAuthService(e);
		}
    }

    public void restore(Bundle savedData) {
        // Only the account is restored, null when savedData is null; the token and profile fields
        // are left unchanged.
        currentAccount = savedData == null ? null : (Account) savedData
                .getParcelable(KEY_SSO_ACCOUNT);
        Log.d(TAG, "restored account: " + currentAccount);
    }

    public void save(Bundle data) {
        Log.d(TAG, "saving current account: " + currentAccount);
        data.putParcelable(KEY_SSO_ACCOUNT, currentAccount);
    }

    public static Session get(Context ctx) {
        synchronized (Session.class) {
            // Later calls get the existing instance whatever context they pass, so the first
            // caller's context is kept in the static field.
            if (activeSession == null) {
                activeSession = new Session(ctx);
            }
            return activeSession;
        }
    }

    public void cancelBackendCall(Object request) {
        synchronized (Session.this) {
            // A null request cancels whichever call is running; otherwise only a call whose handle
            // is the same object is cancelled.
            if(future != null && (request == null || future == request)) {
                future.cancel(true);
                future = null;
            }
        }
    }

    public boolean isBackendCallActive(Object request) {
        synchronized (Session.this) {
            return future != null && (request == null || request == future);
        }
    }

    public Object setAccountByUuid(final String uuid, final Runnable callback) {
        synchronized (Session.this) {
            failIfCallInProgress();
            // The uuid is passed as an account feature string, e.g. uuid abc becomes "uuid=abc";
            // the returned future is both stored and given back as the handle.
            return future = AccountManager.get(ctx).getAccountsByTypeAndFeatures(
                TSAccount.TYPE, new String[]{"uuid=" + uuid},
                new AccountManagerCallback<Account[]>() {
                    public void run(AccountManagerFuture<Account[]> future) {
                        try {
                            // The handle is cleared under the lock in every outcome, unless a
                            // newer call has replaced it. The callback then runs outside the lock,
                            // even after a failure, so it may start the next call.
                            synchronized (Session.this) {
                                try {
                                    Account[] accounts = future.getResult();
                                    if (accounts.length == 0)
                                        Log.d(TAG, "No account by uuid " + uuid + " found.");
                                    else {
                                        if(accounts.length>1)
                                            Log.e(TAG, "More than one account with matching uuid? Picking first");
                                        // cleanAttributeCache also clears the token, so hasToken
                                        // is false after the switch until updateWith runs; with no
                                        // match, currentAccount is kept.
                                        currentAccount = accounts[0];
                                        cleanAttributeCache();
                                    }
                                } catch (OperationCanceledException ex) {
                                    Log.d(TAG, "Search for uuid " + uuid + " was cancelled.", ex);
                                } catch (IOException ex) {
                                    Log.e(TAG, "Failed to search for accounts", ex);
                                } catch (AuthenticatorException ex) {
                                    Log.e(TAG, "Failed to search for accounts", ex);
                                } finally {
                                    if (Session.this.future == future)
                                        Session.this.future = null;
                                }
                            }
                        } finally {
                            if(callback != null)
                                callback.run();
                        }
                    }
                }, null);
        }
    }

    private void failIfCallInProgress() {
        // Thrown while a call is pending, because a second call would overwrite the single handle.
        if (this.future != null)
            throw new IllegalStateException("There already is an in-progress call to AccountManager");
    }

    public void invalidate() {
        // The token is captured before it is cleared below, so the background logout still has it.
        final String tokenToLogout = currentToken;
        new Thread() {
            public void run() {
                    try {
                        SSOService.getInstance().logout(tokenToLogout);
                    } catch (Exception ex) {
                        Log.d(TAG, "Failed to log out backend", ex);
                    }
            }
        }.start();

        // Runs without waiting for the logout thread; only the token is cleared, and the account
        // and profile fields stay.
        AccountManager.get(ctx).invalidateAuthToken(TSAccount.TYPE,
                currentToken);
        currentToken = null;
    }

    public Intent getLoginIntent(boolean strongAuth, boolean reAuth, AuthOptions authOptions) {
    	Log.d(TAG, "getLoginIntent(" + strongAuth + ", " + reAuth + ")");
    	// currentAccount may be null, and LoginActivity then opens the account chooser first.
    	return new Intent(ctx, LoginActivity.class).putExtra(
                LoginActivity.REQUEST_STRONG_AUTH, strongAuth).putExtra(
                LoginActivity.ALWAYS_REAUTH, reAuth).putExtra(
                LoginActivity.CHOSEN_ACCOUNT, currentAccount).putExtra(
                LoginActivity.AUTH_OPTIONS, authOptions);
    }
    public Intent getLoginIntent(boolean strongAuth, boolean reAuth) {
        return getLoginIntent(strongAuth, reAuth, null);
    }
    
    public Intent getUpgradeIntent(AuthOptions authOptions) {
    	Log.d(TAG, "getUpgradeIntent()");
        // An upgrade asks for a strong token for the current account and passes the current token
        // as OLD_SESSION, which LoginActivity adds to its getAuthToken options.
        return new Intent(ctx, LoginActivity.class).putExtra(
                LoginActivity.REQUEST_STRONG_AUTH, true).putExtra(
                LoginActivity.ALWAYS_REAUTH, false).putExtra(
                LoginActivity.CHOSEN_ACCOUNT, currentAccount).putExtra(
                LoginActivity.OLD_SESSION, currentToken).putExtra(
                LoginActivity.AUTH_OPTIONS, authOptions);
    }
    
    public Intent getUpgradeIntent() {
        return getUpgradeIntent(null);
    }

    public String getToken() {
        return currentToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIsikukood() {
        return isikukood;
    }

    public String getUuid() {
        return uuid;
    }

    public Set<String> getAliases() {
        return aliases;
    }

    public Set<String> getAttributeValues(String attrName) throws IOException {
        // Returns null without a token; with one, each call asks SSOService for the attribute and
        // returns its entry from the result map, which may be null.
        if (!hasToken())
            return null;

        return SSOService.getInstance().getProfileAttributes(currentToken,
                attrName).get(attrName);
    }

    public String getAttribute(String attrName) throws IOException {
        Set<String> attrValues = getAttributeValues(attrName);
        // Picks the first value in the set's iteration order; a null or empty set gives null.
        return (attrValues == null || attrValues.isEmpty()) ? null
                : attrValues.iterator().next();
    }

    public boolean isStrongAuth() {
        return strongAuth;
    }

    public Account getAccount() {
        return currentAccount;
    }

    public boolean hasToken() {
        return currentToken != null;
    }
    
	private void cleanAttributeCache() {
        displayName = null;
        isikukood = null;
        strongAuth = false;
        uuid = null;
        // After a clear, aliases is an empty immutable set rather than null.
        aliases = Collections.emptySet();
        currentToken = null;
    }

    public void updateWith(Bundle data) {
        if (data != null) {
            cleanAttributeCache();
            // Every field is cleared first, so a key missing from data leaves its field at the
            // cleared value, e.g. no alias list gives empty aliases.
            currentToken = data.getString(AccountManager.KEY_AUTHTOKEN);
            // The display name is taken from the account name key.
            displayName = data.getString(AccountManager.KEY_ACCOUNT_NAME);
            isikukood = data.getString(TSAccount.KEY_ISIKUKOOD);
            strongAuth = data.getBoolean(TSAccount.KEY_STRONG_AUTH, false);
            uuid = data.getString(TSAccount.KEY_UID);
            if(data.containsKey(TSAccount.KEY_ALIAS) && data.getStringArrayList(TSAccount.KEY_ALIAS) != null)
                aliases = new HashSet<String>(data.getStringArrayList(TSAccount.KEY_ALIAS));
            // The account is replaced only when both name and type are present; otherwise the
            // previous account is kept.
            if(data.containsKey(AccountManager.KEY_ACCOUNT_NAME) && data.containsKey(AccountManager.KEY_ACCOUNT_TYPE)) {
            	currentAccount = new Account(data.getString(AccountManager.KEY_ACCOUNT_NAME), data.getString(AccountManager.KEY_ACCOUNT_TYPE));
            }
        }
    }

    public boolean isValid() throws IOException {
        try {
            // Any failure, including a network error, counts as not valid; no token gives a null
            // attribute, and so false as well.
            return getAttribute("uid") != null;
        } catch (Exception e) {
            Log.d(TAG, "Failed to get uid for profile, session not valid", e);
            return false;
        }
    }

    public Object retrieveVersion(final Runnable callback) {
        synchronized (Session.this) {
            failIfCallInProgress();
            // The version is fetched as an auth token of type VERSION_TOKEN on the fixed dummy
            // account, with notifyAuthFailure false.
            return future = AccountManager.get(ctx).getAuthToken(
                TSAccount.DUMMY_ACCOUNT, TSAccount.VERSION_TOKEN, null, false,
                new AccountManagerCallback<Bundle>() {
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            synchronized (Session.this) {
                                try {
                                    version = future.getResult().getString(
                                            AccountManager.KEY_AUTHTOKEN);
                                } catch (Exception ex) {
                                    // A failure is stored as a JSON object with an exception
                                    // field, so getVersion has a string after the call whatever
                                    // its outcome.
                                    try {
                                        version = new JSONObject().put(
                                                "exception", ex.toString())
                                                .toString();
                                    } catch (JSONException e) {
                                        version = "{ \"exception\": \"Failed to form JSON\" }";
                                    }
                                } finally {
                                    if (Session.this.future == future)
                                        Session.this.future = null;
                                }
                            }
                        } finally {
                            if(callback != null)
                                callback.run();
                        }
                    }
                }, null);
        }
    }

    public String getVersion() {
        // Null before any retrieveVersion call completes.
        return version;
    }
    
    /**
     * Unchecked wrapper for the NameNotFoundException raised while configuring SSOService in the
     * constructor.
     */
    static class FailedToSetAuthService extends IllegalStateException {

		public FailedToSetAuthService(Exception e) {
			super(e);
		}
    	
    }
}
