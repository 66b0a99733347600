package ee.meldalio.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import ee.meldalio.sso.client.SSOService;

/**
 * Implementations return a Bundle for the account manager. The bank methods return one holding
 * only AccountManager.KEY_INTENT, which launches their activity.
 */
interface LoginMethod {
    Bundle login(final AccountAuthenticatorResponse response,
            final SSOService service, final Context context,
            final AccountManager accountManager, final Account lastAccount
            );
}
