/*
 * Provides the Nordea bank login method. login() returns a bundle whose KEY_INTENT launches
 * NordeaActivity with the caller's authenticator response. That activity hosts
 * NordeaLoginFragment, which configures BankLoginFragment with the Nordea layout, button id,
 * service "nordeaIPService" and auth type "nordea".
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

public class NordeaLogin implements LoginMethod {

    private static final String NORDEA_SERVICE = "nordeaIPService";
    @Override
    public Bundle login(
            AccountAuthenticatorResponse response,
            SSOService sso,
            Context ctx,
            AccountManager am,
            Account account) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(
            AccountManager.KEY_INTENT,
            new Intent(ctx, NordeaActivity.class)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response));
        return bundle;
    }


    /**
     * Supplies only configuration values; the login flow itself comes from BankLoginFragment.
     */
    public static class NordeaLoginFragment extends BankLoginFragment {
        @Override
        protected int getLayout() { return R.layout.sso_fragment_nordea_login; }

        @Override
        protected int getButton() { return R.id.nordea_button; }

        @Override
        protected String getServiceName() { return NORDEA_SERVICE; }

        @Override
        protected String getAuthType()    { return "nordea"; }
    }

    public static class NordeaActivity extends MethodContainerActivity {
        private static final String TAG = NordeaActivity.class.getSimpleName();
        @Override protected LoginMethodFragment createFragment() {
            Log.d(TAG, "Nordea createFragment()");
            return new NordeaLoginFragment();
        }
    }
}
