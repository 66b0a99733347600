/*
 * Implements the national-ID login method. login launches SmartIdActivity with the account's
 * stored national ID, and the activity hosts SmartIdLoginFragment. The fragment fills a country
 * spinner first from a SharedPreferences cache, or from the three built-in countries, and then, on
 * first creation, from a background server request whose choices are cached for the next time.
 * Pressing the button validates the entered ID and country and starts the inherited polling flow,
 * after which the stored country and ID feed the request headers and the account data bundle.
 * areMethodCallbacks recognises server states that belong to this method by their stage prefix.
 */
package ee.meldalio.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ee.meldalio.sso.client.SSOService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartIdLogin implements LoginMethod {
    private static final String SID_SERVICE = "sidService";
    private static final String KEY_NATIONAL_ID = "national_id";

    /**
     * Reads the account's saved combined national ID from user data under 'tsaccount.national_id'
     * and forwards it with the authenticator response; the no-argument startLogin later reads it
     * back from the intent.
     */
    @Override
    public Bundle login(AccountAuthenticatorResponse response,
                        SSOService sso,
                        Context ctx,
                        AccountManager am,
                        Account account) {
        Bundle b = new Bundle();
        b.putParcelable(AccountManager.KEY_INTENT, new Intent(ctx, SmartIdActivity.class)
                .putExtra(KEY_NATIONAL_ID, am.getUserData(account, "tsaccount" + "." + KEY_NATIONAL_ID))
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response));
        return b;
    }

    public static class SmartIdActivity extends MethodContainerActivity {
        private static final String TAG = SmartIdActivity.class.getSimpleName();

        @Override
        LoginMethodFragment createFragment() {
            Log.d(TAG, "createFragment()");
            return new SmartIdLoginFragment();
        }
    }

    public static class SmartIdLoginFragment extends PollingLoginMethodFragment {
        private static final String TAG = SmartIdLoginFragment.class.getSimpleName();
        private static final String PREFS_NAME = "SmartIDSettings";
        private static final String PREF_COUNTRIES = "countries";
        private static final String PREF_SELECTED_COUNTRY_INDEX = "selected_country_index";
        private static final String ESTONIA_CODE = "EE";
        private static final String LITHUANIA_CODE = "LT";
        private static final String LATVIA_CODE = "LV";
        private static final String SMARTID_STATE_PREFIX = "SmartID";
        private static final String JSON_KEY_STAGE = "stage";
        private static final int DEFAULT_SELECTED_COUNTRY_POS = 0;

        /**
         * Maps display label to country code in the fixed order Estonia, Latvia, Lithuania. It is
         * built in onCreateView and used by every later country lookup, and its labels come from
         * string resources.
         */
        private Map<String, String> supportedCountries;

        /**
         * Set by the button handler or by startLogin, and read by getMethodHeaders and
         * getMethodBundle.
         */
        private String nationalId;
        private String countryCode;

        /**
         * Builds supportedCountries here because onActivityCreated, which runs after this method,
         * needs the map to load and show countries.
         */
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
            Log.d(TAG, "onCreateView()");

            supportedCountries = new LinkedHashMap<>();
            supportedCountries.put(getString(R.string.sso_country_estonia_label), ESTONIA_CODE);
            supportedCountries.put(getString(R.string.sso_country_latvia_label), LATVIA_CODE);
            supportedCountries.put(getString(R.string.sso_country_lithuania_label), LITHUANIA_CODE);

            return inflater.inflate(R.layout.sso_fragment_smartid_login, container, false);
        }

        /**
         * Keeps only codes found in supportedCountries, in the order given and keyed by label. For
         * example, [LT, XX, EE] gives {Lithuania label: LT, Estonia label: EE}, and a repeated
         * code collapses into one entry.
         */
        private Map<String, String> countryCodesListToMap(List<String> countryCodes) {
            Map<String, String> countries = new LinkedHashMap<>();
            for(String countryCode : countryCodes) {
                for(Map.Entry<String, String> entry : supportedCountries.entrySet()) {
                    String sCountryLabel = entry.getKey();
                    String sCountryCode = entry.getValue();
                    if(countryCode.equals(sCountryCode)) {
                        countries.put(sCountryLabel, sCountryCode);
                    }
                }
            }
            return countries;
        }

        /**
         * Returns null while the fragment has no activity; each caller here checks for that and
         * only logs.
         */
        private SharedPreferences getSharedPreferences() {
            SharedPreferences preferences = null;
            if (getActivity() == null) {
                Log.d(TAG, "getSharedPreferences activity is NULL");
            } else {
                preferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            }
            return preferences;
        }

        /**
         * clear removes both the cached list and the saved index, so the next load falls back to
         * the defaults.
         */
        private void removeCountriesFromPreferences() {
            SharedPreferences settings = getSharedPreferences();
            if (settings == null) {
                Log.d(TAG, "removeCountriesFromPreferences settings is NULL");
            } else {
                SharedPreferences.Editor editor = settings.edit();
                editor.clear();
                editor.apply();
            }
        }

        /**
         * Stores the server's codes as a JSON array string, together with an index into the list
         * that is shown rather than into choices. An empty list wipes the cache instead.
         */
        private void saveCountriesToPreferences(List<String> choices, Integer defaultChoice) {
            Log.d(TAG, "saveCountriesToPreferences choices: " + choices +
                    ", defaultChoice: " + defaultChoice);
            if (choices.isEmpty()) {
                removeCountriesFromPreferences();
            } else {
                SharedPreferences settings = getSharedPreferences();
                if (settings == null) {
                    Log.d(TAG, "saveCountriesToPreferences settings is NULL");
                } else {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(PREF_COUNTRIES, new JSONArray(choices).toString());
                    editor.putInt(PREF_SELECTED_COUNTRY_INDEX, defaultChoice);
                    editor.apply();
                }
            }
        }

        /**
         * Restores the spinner from the cache. A missing cache reads as '[]', and an empty or
         * unparsable list is replaced by all supported codes with Estonia, position 0,
         * preselected.
         */
        private void loadCountriesFromPreferences() {
            Log.d(TAG, "loadCountriesFromPreferences");
            SharedPreferences settings = getSharedPreferences();
            if (settings == null) {
                Log.d(TAG, "loadCountriesFromPreferences settings is NULL");
            } else {
                String countriesJson = settings.getString(PREF_COUNTRIES, "[]");
                Integer selectedCountryIndex = settings.getInt(PREF_SELECTED_COUNTRY_INDEX,
                        DEFAULT_SELECTED_COUNTRY_POS);
                List<String> countries = new ArrayList<>();
                try {
                    JSONArray jsonArray = new JSONArray(countriesJson);
                    int jsonArraySize = jsonArray.length();
                    for (int i = 0; i < jsonArraySize; i++) {
                        countries.add(jsonArray.getString(i));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "unable to parse countries JSON: " + e.getMessage(), e);
                }
                Log.d(TAG, "loadCountriesFromPreferences pCountries: " + countries +
                        ", selectedCountryIndex: " + selectedCountryIndex);
                if (countries.isEmpty()) { // load defaults
                    countries.addAll(supportedCountries.values());
                    selectedCountryIndex = DEFAULT_SELECTED_COUNTRY_POS;
                }
                setCountrySpinner(countryCodesListToMap(countries), selectedCountryIndex);
            }
        }

        /**
         * Shows the map's labels in map order and selects the given position; an empty map hides
         * the spinner, which makes the button handler fall back to Estonia.
         */
        private void setCountrySpinner(Map<String, String> countries, Integer selectedCountry) {
            Log.d(TAG, "setCountrySpinner countries: " + countries +
                    ", selectedCountry: " + selectedCountry);
            View view = getView();
            if (view == null) {
                Log.d(TAG, "setCountrySpinner view is NULL");
            } else {
                Spinner spinner = (Spinner) view.findViewById(R.id.countrySpinner);
                if (countries.isEmpty()) {
                    spinner.setVisibility(View.GONE);
                } else {
                    ArrayAdapter<String> dataAdapter =
                            new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                                    new ArrayList<>(countries.keySet()));
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(dataAdapter);
                    spinner.setSelection(selectedCountry);
                }
            }
        }

        /**
         * Runs after onCreateView, so supportedCountries and the view already exist. The server
         * request is made only when savedInstanceState is null, so a recreated fragment keeps the
         * cached spinner instead of fetching again.
         */
        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Log.d(TAG, "onActivityCreated savedInstanceState: " + savedInstanceState);

            loadCountriesFromPreferences();

            if (savedInstanceState == null) {
                new CountriesTask().execute();
            }

            getView().findViewById(R.id.smartIdButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The ID is trimmed, so input made of nothing but spaces counts as empty.
                    nationalId = valueOf(R.id.nationalIdText).trim();

                    Spinner spinner = (Spinner) getView().findViewById(R.id.countrySpinner);
                    if (spinner.getVisibility() == View.VISIBLE) {
                        String selectedCountry = (String) spinner.getSelectedItem();
                        Log.d(TAG, "selectedCountry: " + selectedCountry);
                        // The spinner holds labels, so the code is looked up by label in
                        // supportedCountries.
                        countryCode = supportedCountries.get(selectedCountry);
                    } else {
                        countryCode = ESTONIA_CODE;
                    }

                    Log.d(TAG, "nationalId: " + nationalId + ", countryCode: " + countryCode);
                    // Estonian IDs are the only ones checked locally, through NationalIdUtils; IDs
                    // for other countries go to the server as entered. Both errors use code 1.
                    if (nationalId.isEmpty()) {
                        reportError(1,
                                getString(R.string.sso_err_required_field_missing));
                    } else if (ESTONIA_CODE.equals(countryCode) &&
                            !NationalIdUtils.isValidEstonianNationalId(nationalId)) {
                        reportError(1,
                                getString(R.string.sso_err_estonian_national_id_invalid));
                    } else {
                        startLogin(countryCode, nationalId);
                    }
                }
            });
        }

        /**
         * Used when login starts from the account's stored ID: NationalIdUtils splits the intent's
         * combined value into country and ID, which then take the same path as a manual entry.
         */
        @Override
        protected void startLogin() {
            Log.d(TAG, "startLogin()");
            Activity activity = getActivity();
            String accountNationalId = activity.getIntent().getStringExtra(KEY_NATIONAL_ID);
            Log.d(TAG, "startLogin accountNationalId: " + accountNationalId);
            String[] accountNationalIdComponents =
                    NationalIdUtils.getAccountNationalIdComponents(accountNationalId);
            String country = NationalIdUtils.getCountryCode(accountNationalIdComponents);
            String id = NationalIdUtils.getNationalId(accountNationalIdComponents);

            startLogin(country, id);
        }

        /**
         * getMethodHeaders and getMethodBundle build their output from these fields, so the fields
         * are assigned before polling starts.
         */
        protected void startLogin(String countryCode, String nationalId) {
            Log.d(TAG, "startLogin countryCode: " + countryCode + ", nationalId: " + nationalId);
            this.countryCode = countryCode;
            this.nationalId = nationalId;

            execPollingTask();
        }

        @Override
        protected String getServiceName() {
            return SID_SERVICE;
        }

        /**
         * Returns account data under the same user-data key that login reads, so a later login
         * starts from this recombined country and ID; it also records the preferred strong-auth
         * value.
         */
        @Override
        public Bundle getMethodBundle() {
            Bundle b = new Bundle();
            b.putString("tsaccount" + "." + KEY_NATIONAL_ID,
                    NationalIdUtils.getAccountNationalId(countryCode, nationalId));
            b.putString("tsaccount.pref_strong_auth", "smart-id");
            return b;
        }

        /**
         * Claims a server state only when its stage string starts with SMARTID_STATE_PREFIX; a
         * null state, a missing stage or a JSON error all give false.
         */
        @Override
        public boolean areMethodCallbacks(JSONObject state) {
            boolean result = false;
            if (state != null) {
                try {
                    if (state.has(JSON_KEY_STAGE) &&
                            state.getString(JSON_KEY_STAGE).startsWith(SMARTID_STATE_PREFIX)) {
                        result = true;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse JSON", e);
                }
            }
            return result;
        }

        @Override
        public int getMethodPollingTitle() {
            return R.string.sso_smart_id_title;
        }

        @Override
        public int getMethodPollingMessage() {
            return R.string.sso_smart_id_code;
        }

        /**
         * Sends the entered ID and the selected country code as request headers.
         */
        @Override
        public Map<String, String> getMethodHeaders() {
            return hdrs(
                    hdr("X-OpenAM-Username", nationalId),
                    hdr("X-OpenAM-Choice", countryCode));
        }

        /**
         * Fetches the country list off the UI thread, then applies it to the preferences and the
         * spinner back on the UI thread.
         */
        private class CountriesTask extends AsyncTask<Void, JSONObject, JSONObject> {
            @Override
            protected JSONObject doInBackground(Void... params) {
                Log.d(TAG, "doInBackground");
                JSONObject jsonResult = null;
                try {
                    // Asks for this method's service with no other arguments; an IOException
                    // yields null, which leaves the cached spinner unchanged.
                    jsonResult = sso.submitAuth(getServiceName(), null, null, null);
                } catch (IOException e) {
                    Log.e(TAG, "unable to get countries: " + e.getMessage(), e);
                }
                return jsonResult;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                if (jsonObject == null) {
                    Log.w(TAG, "onPostExecute jsonObject is NULL");
                } else {
                    try {
                        Log.d(TAG, "onPostExecute jsonObject: " + jsonObject.toString(4));
                        // A reply without callbacks changes nothing.
                        if (!jsonObject.has("callbacks")) {
                            Log.w(TAG, "onPostExecute jsonObject has no callbacks");
                        } else {
                            List<String> choices = new ArrayList<>();
                            Integer defaultChoice = DEFAULT_SELECTED_COUNTRY_POS;

                            JSONArray callbacks = jsonObject.getJSONArray("callbacks");
                            int callbacksSize = callbacks.length();
                            for (int i = 0; i < callbacksSize; i++) {
                                JSONObject cb = callbacks.getJSONObject(i);
                                String type = cb.getString("type");
                                switch (type) {
                                    // If several ChoiceCallbacks arrive, the last one overwrites
                                    // the earlier ones.
                                    case "ChoiceCallback":
                                        choices = JSONUtils.getCallbackOutputValueList(cb, "choices");
                                        defaultChoice = JSONUtils.getCallbackOutputValueInt(cb,
                                                "defaultChoice");
                                        Log.d(TAG, "onPostExecute" +
                                                " choices: " + choices +
                                                ", defaultChoice: " + defaultChoice);
                                        break;
                                    default:
                                        Log.d(TAG, "unprocessed callback: " + cb);
                                        break;
                                }
                            }

                            // The server's index counts its own list, so it becomes the default
                            // country's position among the supported ones shown (else the first).
                            Map<String, String> shownCountries = countryCodesListToMap(choices);
                            // Example: choices [XX, EE, LV] with defaultChoice 1 give shown values
                            // [EE, LV], and EE sits at 0, so 0 is used. A defaultChoice past the
                            // end, or a code that is not shown, also gives 0.
                            int shownDefault = defaultChoice < choices.size() ? new ArrayList<>(
                                    shownCountries.values()).indexOf(choices.get(defaultChoice)) : -1;
                            defaultChoice = shownDefault < 0 ? DEFAULT_SELECTED_COUNTRY_POS : shownDefault;
                            // The raw choices are cached, so the next load rebuilds the same
                            // filtered list and the saved index still points at the same country.
                            saveCountriesToPreferences(choices, defaultChoice);
                            setCountrySpinner(shownCountries, defaultChoice);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "unable to parse countries JSON: " + e.getMessage(), e);
                    }
                }
            }
        }
    }
}
