/*
 * Same pattern as the other bank methods: login returns a Bundle whose KEY_INTENT launches
 * LHVActivity, carrying the authenticator response. LHVActivity creates LHVLoginFragment, whose
 * overrides give BankLoginFragment the layout, button id, service name and auth type.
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

public class LHVLogin implements LoginMethod {

    /**
     * Service name returned by getServiceName, distinct from the "lhv" auth type.
     */
    private static final String LHV_SERVICE = "lhvService";

    @Override
    public Bundle login(final AccountAuthenticatorResponse response,
            final SSOService service, final Context context,
            final AccountManager accountManager, final Account lastAccount
            ) {
        final Bundle bundle = new Bundle();
        // The response goes along under the "accountAuthenticatorResponse" extra key so the
        // activity can deliver the final result.
        final Intent intent =
                new Intent(context, LHVActivity.class).
                    putExtra("accountAuthenticatorResponse",
                            response);
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
    

    public static class LHVActivity extends MethodContainerActivity {
        private static final String TAG = LHVActivity.class.getSimpleName();

        @Override
        protected LoginMethodFragment createFragment() {
            Log.d(TAG, "LHV createFragment()");
            return new LHVLoginFragment();
        }
        
    }
        
    public static class LHVLoginFragment extends BankLoginFragment {

        @Override
        protected int getLayout() {
            // Layout and button id must belong together, since the button is looked up by the id
            // returned from getButton.
            return R.layout.sso_fragment_lhv_login;
        }

        @Override
        protected int getButton() {
            return R.id.lhv_button;
        }

        @Override
        protected String getServiceName() {
            return LHV_SERVICE;
        }

        @Override
        protected String getAuthType() {
            return "lhv";
        }
        
    }
}
