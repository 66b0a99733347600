/*
 * Plugs a bank login into the account authenticator. login answers with an intent for SEBActivity
 * rather than a token, and that activity supplies a SEBLoginFragment configured with this bank's
 * layout, button, service name and auth type.
 */
package ee.meldalio.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ee.meldalio.sso.client.SSOService;

public class SEBLogin implements LoginMethod {
    private static final String SEB_SERVICE = "sebService";

    /**
     * Returning KEY_INTENT makes AccountManager start the activity, and the response travels along
     * so the activity can deliver the outcome.
     */
    @Override
    public Bundle login(AccountAuthenticatorResponse response,
                        SSOService sso,
                        Context ctx,
                        AccountManager am,
                        Account account) {
        Bundle b = new Bundle();
        b.putParcelable(AccountManager.KEY_INTENT, new Intent(ctx, SEBActivity.class)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response));
        return b;
    }

    public static class SEBActivity extends MethodContainerActivity {
        private static final String TAG = SEBActivity.class.getSimpleName();

        @Override protected LoginMethodFragment createFragment() {
            Log.d(TAG, "SEB createFragment()");
            return new SEBLoginFragment();
        }
    }

    /**
     * Supplies only the layout, button id, service name and auth type; all other behaviour is
     * inherited from BankLoginFragment.
     */
    public static class SEBLoginFragment extends BankLoginFragment {
        @Override protected int getLayout() { return R.layout.sso_fragment_seb_login; }
        @Override protected int getButton() { return R.id.seb_button; }
        @Override protected String getServiceName() { return SEB_SERVICE; }
        @Override protected String getAuthType() { return "seb"; }
    }
}
