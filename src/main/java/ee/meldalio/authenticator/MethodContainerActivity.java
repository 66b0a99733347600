/*
 * Hosts a single LoginMethodFragment, supplied by a subclass through createFragment(), inside an
 * AccountAuthenticatorActivity. onCreate attaches that fragment under its simple class name, or
 * reuses one already registered under that tag. onPostCreate then starts the login, but only on a
 * fresh start. The fragment reports back through reportError or finishActivity. Both end the same
 * way: the result bundle is stored as the authenticator result, RESULT_OK is set and the activity
 * finishes.
 */
package ee.meldalio.authenticator;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

@SuppressLint("Registered") // no need to add this activity to manifest file.
public class MethodContainerActivity extends AccountAuthenticatorActivity {

    private static final String TAG = MethodContainerActivity.class.getSimpleName();
    private LoginMethodFragment fragment = null;

    /**
     * The base class returns null, so no fragment is attached and onPostCreate starts nothing.
     * Subclasses override this to choose the login method.
     */
    LoginMethodFragment createFragment() {
        return null;
    }

    /**
     * Throws if onCreate got no fragment from createFragment().
     */
    LoginMethodFragment getFragment() {
        if (fragment == null) {
            throw new IllegalStateException("We should have initialized fragment here?");
        }
        return fragment;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(TAG, "onCreate icicle: " + icicle);
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        fragment = createFragment();
        if (fragment != null) {
            String fragmentTag = fragment.getClass().getSimpleName();
            Log.d(TAG, "onCreate fragmentTag: " + fragmentTag);
            FragmentManager fm = getFragmentManager();
            // The tag is the fragment's simple class name. If the FragmentManager already holds a
            // fragment under it, as after the activity is recreated, the new instance is dropped
            // and the existing one is kept together with its fields.
            LoginMethodFragment retained = (LoginMethodFragment) fm.findFragmentByTag(fragmentTag);
            if (retained == null) {
                Log.d(TAG, "onCreate retained is null");
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(fragment, fragmentTag);
                ft.commit();
                // Commits the add at once, so the fragment is attached and its onCreate has set up
                // sso and am before onPostCreate calls startLogin().
                fm.executePendingTransactions();
            } else {
                Log.d(TAG, "onCreate retained: " + retained);
                fragment = retained;
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d(TAG, "onPostCreate savedInstanceState: " + savedInstanceState);
        // A non-null saved state means the activity is being restored, so the existing fragment is
        // left to carry on rather than starting a second login.
        if (savedInstanceState == null) {
            if (fragment != null) {
                fragment.startLogin();
            }
        }
    }

    /**
     * Errors go through the same finish path as success: an intent holding the error bundle from
     * TSAccount.errorBundle is returned with RESULT_OK.
     */
    public void reportError(int code, String message) {
        finishActivity(failWithMessage(code, message));
    }

    private Intent failWithMessage(int code, String message) {
        return new Intent().putExtras(TSAccount.errorBundle(code, message, new Bundle()));
    }

    /**
     * Convenience method for finishing the activity as soon as the authentication has a result.
     * Can be called by fragment directly, if not overridden in subclass.
     */
    public void finishActivity(Intent intent) {
        assert intent != null;
        Log.d(TAG, "finishLogin: " + intent);
        if (intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            bundle.get("some-key");
            Log.d(TAG, "finishLogin, extras: " +  bundle.keySet());
        }

        // When the result carries a follow-up intent with no authenticator response, this
        // activity's own response is copied into it, so the next activity can still answer the
        // AccountManager caller.
        if (intent.hasExtra(AccountManager.KEY_INTENT)) {
            Log.d(TAG, "intent has subintent, checking for response there");
            Intent intentSub = (Intent) intent.getParcelableExtra(AccountManager.KEY_INTENT);

            if (!intentSub.hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE) || intentSub.getParcelableExtra(
                    AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE) == null) {

                Log.d(TAG, "would return intent without response parameter");
                intentSub.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                        (Parcelable) this.getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
            }
        }

        // AccountAuthenticatorActivity hands this bundle to the caller's response when finish()
        // runs.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
