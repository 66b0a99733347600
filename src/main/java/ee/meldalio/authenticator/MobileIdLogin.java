/*
 * Provides the Mobile-ID login method. login() does not authenticate itself; it returns a bundle
 * whose KEY_INTENT launches MobileIdActivity with the stored phone number and the caller's
 * authenticator response. That activity hosts MobileIdLoginFragment, a polling fragment for the
 * "midService" service. The fragment takes a phone number, either from the launch intent on first
 * start or from the text field when the button is clicked, and then calls execPollingTask. It also
 * supplies the username header, the polling texts, a 3 s poll delay and a bundle that records the
 * number and the strong-auth preference.
 */
package ee.meldalio.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ee.meldalio.sso.client.SSOService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileIdLogin implements LoginMethod {

    private static final String MID_SERVICE = "midService";
    private static final String KEY_PHONENO = "phoneno";

    /**
     * Strips all whitespace, then requires an optional leading plus followed only by digits. For
     * example, "+372 555 123" becomes "+372555123", which is valid. "555-123" is invalid, and so
     * are null and the empty string.
     */
    private static boolean isInvalidPhoneNr(String phoneNr) {
        return phoneNr == null || ! phoneNr.replaceAll("\\s+","").matches("^\\+?\\d+$");
    }

    @Override
    public Bundle login(
            AccountAuthenticatorResponse response,
            SSOService sso,
            Context ctx,
            AccountManager am,
            Account account) {

        Bundle bundle = new Bundle();
        // Reads the same "tsaccount.phonenr" key that getMethodBundle() writes. It can be null,
        // and is passed on as it is.
        final String phoneNr = am.getUserData(account, "tsaccount.phonenr");

        // The response travels with the intent so MethodContainerActivity can return the result to
        // the AccountManager caller.
        bundle.putParcelable(AccountManager.KEY_INTENT, new Intent(ctx, MobileIdActivity.class)
                .putExtra(KEY_PHONENO, phoneNr)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response));
        return bundle;
    }

    @SuppressLint("Registered")
    public static class MobileIdActivity extends MethodContainerActivity {
        private static final String TAG = MobileIdActivity.class.getSimpleName();

        @Override
        protected LoginMethodFragment createFragment() {
            Log.d(TAG, "createFragment()");
            return new MobileIdLoginFragment();
        }
    }

    public static class MobileIdLoginFragment extends PollingLoginMethodFragment {
        private static final String TAG = MobileIdLoginFragment.class.getSimpleName();
        private static final String MOBILEID_TEMPLATE_PREFIX = "MIDLogin";
        private static final String JSON_KEY_TEMPLATE = "template";
        private String phoneNr;

        @Override
        public @Nullable View onCreateView(
                LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState) {
            Log.d(TAG, "onCreateView()");
            return inflater.inflate(R.layout.sso_fragment_mobileid_login, container, false);

        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Log.d(TAG, "onActivityCreated savedInstanceState: " + savedInstanceState);
            // The number is read from the text field at click time. A bad number goes to
            // reportError, which finishes the whole activity, so no login is attempted.
            getView().findViewById(R.id.mobileIdButton).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            phoneNr = valueOf(R.id.phoneText);
                            if (phoneNr.trim().isEmpty() || isInvalidPhoneNr(phoneNr)) {
                                reportError(1,
                                        getString(R.string.sso_err_mobile_id_number_format));
                            } else {
                                startLogin(phoneNr);
                            }
                        }
                    });
        }


        @Override
        protected void startLogin() {
            Log.d(TAG, "startLogin()");
            startLogin(getActivity().getIntent().getStringExtra(KEY_PHONENO));
        }

        void startLogin(String phoneNr) {
            Log.d(TAG, "startLogin phoneNr: " + phoneNr);
            // Stored in the field because getMethodHeaders() and getMethodBundle() read it later.
            this.phoneNr = phoneNr;
            execPollingTask();
        }

        @Override
        protected String getServiceName() {
            return MID_SERVICE;
        }

        @Override
        public Bundle getMethodBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("tsaccount.phonenr", phoneNr);
            bundle.putString("tsaccount.pref_strong_auth", "mobile-id");
            return bundle;
        }

        @Override
        public boolean areMethodCallbacks(JSONObject state) {
            boolean found = false;
            if (state != null) {
                try {
                    found = state.has(JSON_KEY_TEMPLATE)
                        && state.getString(JSON_KEY_TEMPLATE).startsWith(MOBILEID_TEMPLATE_PREFIX);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse JSON", e);
                }
            }
            return found;
        }

        @Override public int getMethodPollingTitle()   { return R.string.sso_mobile_id_title;   }
        @Override public int getMethodPollingMessage() { return R.string.sso_mobile_id_code;    }
        /**
         * The phone number is sent as the X-OpenAM-Username header.
         */
        @Override public Map<String, String> getMethodHeaders() {
            return hdr("X-OpenAM-Username", phoneNr); }
        /**
         * 3000 ms, that is, 3 s between polls.
         */
        @Override public int getPollDelayMs() { return 3000; }
    }
}
