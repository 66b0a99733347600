/*
 * Runs the SSO login without a layout of its own. It opens the system account chooser when no
 * account is given or re-authentication is forced, then asks AccountManager for an auth token of
 * the requested type. Settings arrive as intent extras and survive recreation through saved state,
 * while a pending AccountManager request is carried to the new instance through
 * onRetainNonConfigurationInstance. onResume picks each step from needToChooseAccount,
 * chosenAccount, future and authInProgress. run receives the token result and either stores it in
 * the Session singleton and finishes with RESULT_OK, or finishes with RESULT_CANCELED and an error
 * message.
 */
package ee.meldalio.sso.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

/**
 * Lets the user choose an SSO account and fetches an auth token for it.
 * 
 */
public class LoginActivity extends Activity implements AccountManagerCallback<Bundle> {

    private final int REQ_CHOOSE_ACCOUNT = 1;

    private static final String TAG = "SSO.LoginActivity";

    public static final String CHOSEN_ACCOUNT = "chosen_account";
    public static final String ALWAYS_REAUTH = "always_reauth";
    /**
     * These keys name both the incoming intent extras and the saved state entries;
     * REQUEST_STRONG_AUTH holds a boolean in the intent but the resolved token type string in
     * saved state.
     */
    public static final String REQUEST_STRONG_AUTH = "request_strong_auth";
    public static final String OLD_SESSION = "old_session";
    public static final String AUTH_OPTIONS = "auth_options";
    public static final String NEED_TO_CHOOSE_ACCOUNT = "need_to_choose_account";
    public static final String AUTH_IN_PROGRESS = "auth_in_progress";

    /**
     * Set when the chooser opens and restored from saved state; nothing here clears it, so once
     * set the instance only waits for a result.
     */
    private boolean authInProgress = false;

    private boolean alwaysReauth = false;

    private Account chosenAccount = null;

    private String tokenType;

    private AccountManagerFuture<Bundle> future = null;

    private String oldSession;
    private AuthOptions authOptions;

    private boolean needToChooseAccount = true;

    private ProgressDialog progressDialog = null;

    /** The instance that replaced this one on recreation; a pending token result is handed to it. */
    private LoginActivity successor = null;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Log.d(TAG, "onCreate savedState: " + savedState);

        // The activity sets no content view, so the translucent theme leaves only the chooser or
        // progress dialog visible over the caller.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);

        if (savedState != null) {
            chosenAccount = savedState.getParcelable(CHOSEN_ACCOUNT);
            alwaysReauth = savedState.getBoolean(ALWAYS_REAUTH);
            tokenType = savedState.getString(REQUEST_STRONG_AUTH);
            oldSession = savedState.getString(OLD_SESSION);
            authOptions = (AuthOptions)savedState.getSerializable(AUTH_OPTIONS);
            needToChooseAccount = savedState.getBoolean(NEED_TO_CHOOSE_ACCOUNT);
            authInProgress = savedState.getBoolean(AUTH_IN_PROGRESS);
            // A request pending in the instance this one replaces is taken over; its result
            // reaches that instance's run(), which hands it on here.
            LoginActivity previous = (LoginActivity) getLastNonConfigurationInstance();
            if (previous != null) {
                future = previous.future;
                previous.successor = this;
            }
        } else {
            Intent intent = getIntent();
            if (intent.hasExtra(CHOSEN_ACCOUNT))
                chosenAccount = intent.getParcelableExtra(CHOSEN_ACCOUNT);
            alwaysReauth = intent.getBooleanExtra(ALWAYS_REAUTH, false);
            // Turns the strong-auth flag into a token type, e.g. true gives "strong" and false or
            // absent gives "regular".
            tokenType = TSAccount.authTokenTypeFor(intent.getBooleanExtra(REQUEST_STRONG_AUTH, false));
            oldSession = intent.getStringExtra(OLD_SESSION);
            authOptions = (AuthOptions) intent.getSerializableExtra(AUTH_OPTIONS);
            // Example: an account passed with ALWAYS_REAUTH false skips the chooser and goes
            // straight to fetching a token in onResume; no account, or ALWAYS_REAUTH true, opens
            // the chooser first.
            needToChooseAccount = (chosenAccount == null || alwaysReauth);
        }

        // Runs after authOptions is set, so the strings fetched in onResume, such as the chooser
        // and progress dialog titles, use the requested locale.
        changeLocale();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState outState: " + outState);
        outState.putParcelable(CHOSEN_ACCOUNT, chosenAccount);
        outState.putBoolean(ALWAYS_REAUTH, alwaysReauth);
        outState.putString(REQUEST_STRONG_AUTH, tokenType);
        outState.putString(OLD_SESSION, oldSession);
        outState.putSerializable(AUTH_OPTIONS, authOptions);
        outState.putBoolean(NEED_TO_CHOOSE_ACCOUNT, needToChooseAccount);
        // The future is handed on only to an instance recreated in this process (see
        // onRetainNonConfigurationInstance), so a pending request, like an open chooser, is also
        // recorded as a flag. On resume this stops the new instance from requesting a second token
        // and routes it to the progress branch instead.
        outState.putBoolean(AUTH_IN_PROGRESS, authInProgress || future != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands this whole instance to its replacement, whose onCreate reads its future and
        // registers itself as successor.
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume()");
        Intent i;
        
        Bundle b = new Bundle();
        b.putString(AUTH_OPTIONS, AuthOptions.serialize(authOptions));
        
        if (needToChooseAccount) {
            Log.d(TAG, "need to choose account");

            // alwaysReauth is passed as alwaysPromptForAccount, so the chooser appears even when
            // only one account of TSAccount.TYPE exists; tokenType and the serialized options
            // bundle apply if the user adds a new account from it.
            i = AccountManager.newChooseAccountIntent(
                    chosenAccount, null, new String[] { TSAccount.TYPE },
                    alwaysReauth, getString(R.string.sso_ssoclient_chooseaccount_title),
                    tokenType, null, b);
            startActivityForResult(i, REQ_CHOOSE_ACCOUNT);

            // Cleared at once so that resuming after the chooser does not open it again;
            // onActivityResult then starts the token fetch. Until then the login counts as in
            // progress, so an instance recreated meanwhile waits instead of fetching.
            needToChooseAccount = false;
            authInProgress = true;
        } else if (chosenAccount != null && future == null && !authInProgress) {
            Log.d(TAG, "need to fetch a new token for " + chosenAccount);
            fetchTokenForAccount(chosenAccount, false);
        } else {
        	// Otherwise a chooser result or token request is pending; the dialog is shown at most
        	// once per instance unless the options hide the progress bar, and null options count
        	// as showing it.
        	boolean shouldShowProgressbar = authOptions == null || authOptions.shouldShowProgressbar();
        	Log.d(TAG, "shouldShowProgressbar=" + shouldShowProgressbar);
        	if (shouldShowProgressbar && progressDialog == null) {
            	Log.d(TAG, "Showing progress dialog");
            	progressDialog = ProgressDialog.show(this,
                        getString(R.string.sso_ssoclient_progressdialog_title),
                        getString(R.string.sso_ssoclient_progressdialog_text),
                        true, true, new DialogInterface.OnCancelListener() {

                            // Cancelling the dialog ends the activity with RESULT_CANCELED and a
                            // cancellation message under Session.KEY_ERROR_MESSAGE.
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                setResult(RESULT_CANCELED,
                                        new Intent().putExtra(
                                                Session.KEY_ERROR_MESSAGE,
                                                getString(R.string.sso_ssoclient_progressdialog_cancelled)
                                        )
                                );
                                finish();
                            }
                });
            }
            if(future != null) {
            	Log.d(TAG, "AM future is not null: " + future);
            	Log.d(TAG, "isDone: " + future.isDone());
            	Log.d(TAG, "isCancelled: " + future.isCancelled());
            }
            Log.d(TAG, "no need to choose account. why did they resume me?");
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        // Dismissing here keeps the dialog from staying attached to an activity destroyed by
        // recreation rather than by finish.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void finishWith(Intent resultData) throws PackageManager.NameNotFoundException {
        // Stores the token, name and profile data in the shared Session before returning the same
        // extras to the caller.
        Session.get(this).updateWith(resultData.getExtras());
        setResult(Activity.RESULT_OK, resultData);
        finish();
    }

    private void fetchCachedTokenForAccount(Account acc) {
        fetchTokenForAccount(acc, true);
    }

    private void fetchTokenForAccount(Account acc, boolean automatic) {
        // Only accounts of TSAccount.TYPE are accepted; any other type ends the activity through
        // fail, with the type appended to the message.
        if (!TSAccount.TYPE.equals(acc.type)) {
            Log.e(TAG, "Chooser returned invalid account type: " + acc.type);
            fail(getString(R.string.sso_ssoclient_choose_account_returned_invalid_account) + acc.type);
            return;
        }

        Bundle options = new Bundle();
        if (oldSession != null)
            options.putString(OLD_SESSION, oldSession);
        // Example: after the chooser automatic is true, so REAUTH is true whatever alwaysReauth
        // is.
        options.putBoolean(TSAccount.REAUTH, alwaysReauth || automatic);
        options.putString(AUTH_OPTIONS, AuthOptions.serialize(authOptions));

        // Passing this activity lets AccountManager start any login screen the authenticator
        // returns, and with a null handler run is called back on the main thread.
        future = AccountManager.get(this).getAuthToken(
                acc, tokenType, options, this, this, null);

        Log.d(TAG, "created future to get token(" + tokenType + ") for " + acc
                + ": " + future);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && data.getExtras() != null) {
            Bundle dbg = data.getExtras();
            dbg.containsKey("xxxx");
        }
        Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        if (data != null && data.getExtras() != null) {
            Bundle b = data.getExtras();
            b.containsKey("xxx");
            Log.d(TAG, "extras = " + b);
        }
        switch (requestCode) {
            case REQ_CHOOSE_ACCOUNT:
                if (resultCode == Activity.RESULT_OK)  {
                    assert data != null;
                    String accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    // The chooser's name and type extras rebuild the Account, and
                    // fetchTokenForAccount then checks its type.
                    fetchCachedTokenForAccount(new Account(accountName, accountType));
                } else {
                    // Any non-OK result, such as backing out of the chooser, ends the login as
                    // cancelled.
                    fail(getString(R.string.sso_ssoclient_choose_account_cancelled));
                }
                break;
        }
    }

    /**
     * Called by AccountManager with the token result. Every failure ends the activity with
     * RESULT_CANCELED and a message under Session.KEY_ERROR_MESSAGE. An instance replaced on
     * recreation hands the result on to its successor.
     */
    public void run(AccountManagerFuture<Bundle> amFuture) {
        Log.d(TAG, "run(" + amFuture + ")");
        // Successors chain, so a result reaching an instance that was replaced twice passes along
        // to the newest one.
        if (successor != null) {
            successor.run(amFuture);
            return;
        }
        try {
            // The request has finished when this callback runs, so getResult returns the bundle at
            // once or throws the exception the request ended with.
            Bundle res = amFuture.getResult();

            Log.d(TAG, "Returning token");
            finishWith(new Intent().putExtras(res));
        } catch (AuthenticatorException ex) {
            Log.e(TAG, "Failed to communicate with the authenticator", ex);
            fail(ex.getLocalizedMessage());
        } catch (OperationCanceledException ex) {
            Log.w(TAG, "Authentication was cancelled", ex);
            fail(ex.getLocalizedMessage());
        } catch (IOException ex) {
            Log.w(TAG, "IOException while authenticating, do you have the network?", ex);
            fail(ex.getLocalizedMessage());
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "Failed to get session instance?", ex);
            fail(getString(R.string.sso_ssoclient_fatal_error));
        }
    }

    private void fail(String errorMessage) {
        Log.d(TAG, "Failing with message '" + errorMessage + "'");
        setResult(RESULT_CANCELED, new Intent().putExtra(
                Session.KEY_ERROR_MESSAGE, errorMessage));
        finish();
    }

    @Override
    public void finish() {
        // fail, finishWith and the dialog's cancel listener all end through finish, so the
        // progress dialog is dismissed before the activity ends.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.finish();
    }

    
	private void changeLocale() {
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		// Without a locale in the options the current default is applied again, so the
		// configuration is still updated.
		if (authOptions != null
				&& authOptions.getLocale() != null) {
			// The string is taken as a language code only, e.g. "et" becomes Locale("et") with no
			// country.
			Locale newLocale = new Locale(
					authOptions.getLocale());
			// This also changes the process-wide default locale, which stays in effect after this
			// activity finishes.
			Locale.setDefault(newLocale);
			conf.locale = newLocale;
		} else {
			conf.locale = Locale.getDefault();
		}
		Log.d(TAG, "Changing locale " + conf.locale);
		res.updateConfiguration(conf, null);
	}
}
