/*
 * Provides a login method that does not authenticate by itself: it returns a Bundle whose
 * AccountManager.KEY_INTENT starts KrediidipankActivity. That activity creates
 * KrediidipankLoginFragment, which hands layout, button id, service name and auth type to
 * BankLoginFragment through its overrides.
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

public class KrediidipankLogin implements LoginMethod {
    /**
     * Value returned by the fragment's getServiceName.
     */
    private static final String KREDIIDIPANK_SERVICE = "kredService";

    @Override
    public Bundle login(final AccountAuthenticatorResponse response,
            final SSOService service, final Context context,
            final AccountManager accountManager, final Account lastAccount
            ) {
        final Bundle bundle = new Bundle();
        // The authenticator response travels as the "accountAuthenticatorResponse" extra, so the
        // launched activity can reply to the account manager.
        final Intent intent =
                new Intent(context, KrediidipankActivity.class).
                    putExtra("accountAuthenticatorResponse",
                            response);
        // A bundle holding KEY_INTENT makes the account manager start this activity instead of
        // receiving a result at once.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    
    public static class KrediidipankActivity extends MethodContainerActivity {
        private static final String TAG = KrediidipankActivity.class.getSimpleName();

        @Override
        protected LoginMethodFragment createFragment() {
            Log.d(TAG, "Krediidipank createFragment()");
            return new KrediidipankLoginFragment();
        }
        
    }
    
    
    public static class KrediidipankLoginFragment extends BankLoginFragment {
        @Override
        protected int getLayout() {
            return R.layout.sso_fragment_krediidipank_login;
        }

        @Override
        protected int getButton() {
            return R.id.krediidipank_button;
        }

        @Override
        protected String getServiceName() {
            return KREDIIDIPANK_SERVICE;
        }

        @Override
        protected String getAuthType() {
            // Auth type, kept separate from the service name; each is read through its own
            // override.
            return "krediidipank";
        }
        
    }
}
