/*
 * Adds another bank login to the authenticator in the same shape as the other bank methods. login
 * returns an intent for SwedbankActivity, whose createFragment yields a SwedbankLoginFragment that
 * differs from its base only in layout, button id, service name and auth type.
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

public class SwedbankLogin implements LoginMethod {
    private static final String SWEDBANK_SERVICE = "swedService";

    /**
     * AccountManager starts the intent placed under KEY_INTENT, and passing the authenticator
     * response lets the activity report success or failure back to it.
     */
    @Override
    public Bundle login(AccountAuthenticatorResponse response,
                        SSOService sso,
                        Context ctx,
                        AccountManager am,
                        Account account) {
        Bundle b = new Bundle();
        b.putParcelable(AccountManager.KEY_INTENT, new Intent(ctx, SwedbankActivity.class)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response));
        return b;
    }

    public static class SwedbankActivity extends MethodContainerActivity {
        private static final String TAG = SwedbankActivity.class.getSimpleName();

        @Override protected LoginMethodFragment createFragment() {
            Log.d(TAG, "Swedbank createFragment()");
            return new SwedbankLoginFragment();
        }
    }

    /**
     * The service name selects the server-side service this login runs against, and the auth type
     * labels it; the layout and button ids pick the screen and the button that starts it.
     */
    public static class SwedbankLoginFragment extends BankLoginFragment {
        @Override protected int getLayout() { return R.layout.sso_fragment_swedbank_login; }
        @Override protected int getButton() { return R.id.swedbank_button; }
        @Override protected String getServiceName() { return SWEDBANK_SERVICE; }
        @Override protected String getAuthType() { return "swedbank"; }
    }
}
