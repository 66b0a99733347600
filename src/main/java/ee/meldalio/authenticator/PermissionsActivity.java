/*
 * Asks the user whether an app, identified by package name and uid, may receive an auth token for
 * an account. onCreate reads the account, token type, uid, package name and options from intent
 * extras. It cancels straight away if the extras or any required value are missing. Otherwise it
 * shows the account and app and wires two buttons. Allow first records the package in the
 * account's user data and then returns a cached token, or asks AccountManager for one and handles
 * the answer in run(). Deny finishes with a cancelled error bundle.
 */
package ee.meldalio.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Extends AccountAuthenticatorActivity so that setAccountAuthenticatorResult delivers the bundle
 * when the activity finishes. Implements AccountManagerCallback so it can receive its own
 * getAuthToken result.
 */
@SuppressLint("Registered")
public class PermissionsActivity
        extends AccountAuthenticatorActivity
        implements AccountManagerCallback<Bundle> {

    /**
     * Intent extra keys. The account, token type, uid and package name are required, and the
     * options may be absent.
     */
    public static final String KEY_ACCOUNT = "permissions.account";
    public static final String KEY_AUTH_TOKEN_TYPE = "permissions.auth_token_type";
    public static final String KEY_REQUESTING_UID = "permissions.requesting_uid";
    public static final String KEY_PACKAGE_NAME = "permissions.package_name";
    public static final String KEY_OPTIONS = "permissions.options";

    private static final String TAG = PermissionsActivity.class.getSimpleName();

    private Account mAccount;
    private String mAuthTokenType;
    private int mUid;
    private String mPackageName;
    private Bundle mOptions;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sso_activity_permissions);

        if (getIntent().getExtras() == null) {
            Log.e(TAG, "Intent with no extras? Failing!");
            setResult(RESULT_CANCELED);
            finish();
        } else {
            mAccount = getIntent().getParcelableExtra(KEY_ACCOUNT);
            mAuthTokenType = getIntent().getStringExtra(KEY_AUTH_TOKEN_TYPE);
            // -1 is the default that marks a missing uid and leads to cancellation below.
            mUid = getIntent().getIntExtra(KEY_REQUESTING_UID, -1);
            mPackageName = getIntent().getStringExtra(KEY_PACKAGE_NAME);
            // May be null; it is passed unchanged to getAuthToken.
            mOptions = getIntent().getParcelableExtra(KEY_OPTIONS);

            if (mAccount == null || mAuthTokenType == null || mUid == -1 || mPackageName == null) {
                Log.e(TAG, "Missing account, auth token type, uid or package name");
                setResult(RESULT_CANCELED);
                finish();
            } else {
                ((TextView) findViewById(R.id.displayNameView)).setText(mAccount.name);
                // If the package is not found, this is only logged and the app label and icon are
                // left unset. The buttons still work.
                try {
                    ((TextView) findViewById(R.id.appnameTextView)).setText(
                            getPackageManager().getApplicationLabel(
                                    getPackageManager().getApplicationInfo(mPackageName, 0)));
                    ((ImageView) findViewById(R.id.appLogoView)).setImageDrawable(
                            getPackageManager().getApplicationIcon(mPackageName));
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "Could not find package by name: " + mPackageName);
                }

                findViewById(R.id.allowButton).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The grant is written before the token is fetched, so it is kept
                                // even if fetching later fails.
                                grantPermissions();
                                fetchAndReturnToken();
                            }
                        });

                findViewById(R.id.disallowButton).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setAccountAuthenticatorResult(
                                        TSAccount.errorBundle(
                                                AccountManager.ERROR_CODE_CANCELED,
                                                getString(R.string.sso_err_permission_denied),
                                                new Bundle()));
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });
            }
        }
    }

    private void fetchAndReturnToken() {
        AccountManager am = AccountManager.get(this);

        // Returns a token already cached by AccountManager without calling the authenticator, so a
        // cached token ends the activity immediately.
        String token = am.peekAuthToken(mAccount, mAuthTokenType);
        if (token != null) {
            Log.d(TAG, "Managed to peek the token, returning it");
            Bundle b = new Bundle();
            b.putString(AccountManager.KEY_ACCOUNT_NAME, mAccount.name);
            b.putString(AccountManager.KEY_ACCOUNT_TYPE, mAccount.type);
            b.putString(AccountManager.KEY_AUTHTOKEN, token);

            setAccountAuthenticatorResult(b);
            setResult(RESULT_OK);
            finish();
        } else {
            Log.d(TAG, "Peek failed, asking AccountManager for token");

            // Passes this activity both as the activity for any UI and as the callback. With a
            // null handler, run() is called on the main thread.
            am.getAuthToken(mAccount, mAuthTokenType, mOptions, this, this, null);
        }
    }

    private void grantPermissions() {
        Log.d(TAG, "Granting permissions to use account " + mAccount + " to package " + mPackageName + " with uid " + mUid);

        AccountManager am = AccountManager.get(this);
        // One user-data entry per uid, holding comma-separated package names. For example,
        // "tsaccount.permissions_10123" = "a.b,c.d" becomes a set of two names, and adding "e.f"
        // writes all three back.
        String oldPkgs = am.getUserData(mAccount, "tsaccount.permissions_" + mUid);

        // A HashSet drops duplicate grants, but the stored order can change after each write.
        HashSet<String> pkgs = new HashSet<>();

        // Null means this uid has no earlier grant.
        if (oldPkgs != null) {
            pkgs.addAll(Arrays.asList(oldPkgs.split(",")));
        }
        pkgs.add(mPackageName);
        Log.d(TAG, "New package set for uid: " + pkgs);

        am.setUserData(mAccount, "tsaccount.permissions_" + mUid, TextUtils.join(",", pkgs));
    }

    /**
     * Receives the getAuthToken result. A returned token is stored with setAuthToken, so a later
     * peekAuthToken in fetchAndReturnToken finds it. Any exception, including cancellation or an
     * authenticator error, finishes with RESULT_CANCELED and a null authenticator result.
     */
    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            Bundle res = future.getResult();
            Log.d(TAG, "Account manager gave me result: " + res.keySet());
            if (res.getString(AccountManager.KEY_AUTHTOKEN) != null) {
                Log.d(TAG, "Saving auth token in AM cache");
                AccountManager.get(this).setAuthToken(mAccount, mAuthTokenType, res.getString(AccountManager.KEY_AUTHTOKEN));
            }

            setAccountAuthenticatorResult(res);
            setResult(RESULT_OK);
            finish();
        } catch (Exception ex) {
            Log.e(TAG, "Fetching token failed?", ex);

            setAccountAuthenticatorResult(null);
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
