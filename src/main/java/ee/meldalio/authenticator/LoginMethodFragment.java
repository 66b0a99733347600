package ee.meldalio.authenticator;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import ee.meldalio.sso.client.SSOService;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for one login method hosted in a MethodContainerActivity. An AuthenticationTask submits to
 * the SSO service in the background. Whenever the reply asks for more input, that thread blocks on
 * the state object while the UI thread collects the answer and notifies it.
 */
public abstract class LoginMethodFragment extends Fragment {

    private static final String TAG = LoginMethodFragment.class.getSimpleName();
    /**
     * Request code used to match the RedirectCallbackActivity result in onActivityResult.
     */
    private static final int CALLBACK_REQUEST_CODE = 2;
    private static final String NUMBER_SIGN = "#";

    AccountManager am;
    SSOService sso;
    JSONObject state;
    private String updatedPassword = null;

    private AuthenticationTask authenticationTask = null;

    /**
     * Picks the app style matching the current window background so the redirect activity looks
     * the same. A match needs the resolved background to print exactly as "#" plus the hex of a
     * color resource. A drawable background, any other color or a null context falls back to
     * AppTheme.
     */
    private static int getActivityTheme(Context ctx) {
        int retValue;
        if (ctx == null) {
            Log.d(TAG, "getActivityTheme ctx null return default");
            return R.style.AppTheme;
        }

        TypedValue outValue = new TypedValue();
        ctx.getTheme().resolveAttribute(android.R.attr.windowBackground, outValue, true);
        final String themeColorHex = outValue.coerceToString().toString();
        final int darkColor = ctx.getResources().getColor(R.color.background_dark);
        String darkColorHex = NUMBER_SIGN.concat(Integer.toHexString(darkColor));

        final int lightColor = ctx.getResources().getColor(R.color.background_light);
        String lightColorHex = NUMBER_SIGN.concat(Integer.toHexString(lightColor));

        if (themeColorHex.equals(darkColorHex)) {
            Log.d(TAG, "getActivityTheme darkColorHex");
            retValue = R.style.AppTheme_Dark;
        } else if (themeColorHex.equals(lightColorHex)) {
            Log.d(TAG, "getActivityTheme lightColorHex");
            retValue = R.style.AppTheme_Light;
        } else {
            Log.d(TAG, "getActivityTheme default");
            retValue = R.style.AppTheme;
        }

        return retValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sso = SSOService.getInstance();
        am = AccountManager.get(getActivity());
    }

    /**
     * Handle any local data extraction from resulting intent.
     *
     * @param data intent containing successful login result.
     * @return true if any additional work was done, do not start finishLogin.
     */
    boolean handleAuthenticationResult(Intent data) {
        // Default: nothing handled, so onPostExecute goes on to report the error or finish the
        // login.
        return false;
    }

    /**
     * Receives the result of the redirect callback activity and wakes up the waiting login.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult" + " requestCode: " + requestCode
            + ", resultCode: " + resultCode + ", data: " + data);
        if (requestCode == CALLBACK_REQUEST_CODE) {
            // cancel(true) interrupts the background thread, so its wait in afterProcess ends with
            // InterruptedException and the task finishes through onCancelled.
            if (resultCode == Activity.RESULT_CANCELED) {
                if (authenticationTask != null) {
                    authenticationTask.cancel(true);
                }
            }
            if (resultCode == Activity.RESULT_OK) {
                String encodedResponse = data.getStringExtra("encodedResponse");
                try {
                    // The answer must be written and notified while holding the monitor of the
                    // object the background thread waits on; notify without that lock throws
                    // IllegalMonitorStateException.
                    synchronized(state) {
                        state.put("encoded_response", encodedResponse);
                        state.notify(); // client has to wake up to progress login
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "JSON parsing failed: " + e.getMessage(), e);
                    authenticationTask.cancel(true);
                }
            }
        }
    }

    /**
     * Runs on the UI thread. A redirect callback goes to RedirectCallbackActivity as serialized
     * JSON and is answered through onActivityResult; anything else is shown in a CallbackDialog,
     * which also gets the task.
     */
    private void processCallbacks(JSONObject state, AuthenticationTask task) {
        synchronized(state) {
            if (JSONUtils.hasRedirectCallback(state)) { // Handle things in redirect
                Intent intent = new Intent(getActivity(),
                    RedirectCallbackActivity.class);
                intent.putExtra("jsonState", state.toString());
                intent.putExtra("themeResId", getActivityTheme(getActivity()));
                startActivityForResult(intent, CALLBACK_REQUEST_CODE);
            } else {                        // Handle things in inline dialog
                new CallbackDialog(getActivity(), state, task).show();
            }
        }
    }

    /**
     * Try to extract selected old session from intent parameters.
     * @return the old session or null.
     */
    String getOldSession() {
        // Null when the launch intent has no options bundle or no "old_session" entry; it is
        // passed on to the service as is.
        String oldSession = null;
        if(getActivity().getIntent().hasExtra("LoginActivity.options")) {
            Bundle options = getActivity().getIntent().getBundleExtra("LoginActivity.options");
            if(options != null) {
                oldSession = options.getString("old_session");
            }
        }
        return oldSession;
    }

    /**
     * Check if no session or error is associated with given state.
     */
    boolean isNonFinal(final JSONObject state) {
        // The loop in afterProcess keeps running while neither a session key nor an error message
        // is present.
        return ! sso.hasSessionKey(state) && ! sso.hasErrorMessage(state);
    }

    /**
     * Submit authentication and return result.
     * @throws IOException in case of communication failure.
     */
    JSONObject submitWithHeaders(Map<String,String> headers)
            throws IOException {
        // Kept in the field so onActivityResult can lock and fill the same object the loop waits
        // on.
        state = sso.submitAuth(getServiceName(), getOldSession(), headers, null);
        return state;
    }

    /**
     * Save updated password into member field.
     */
    private void checkForPasswordUpdate(JSONObject state) {
        // With several PasswordCallback entries the last one's first input wins. A parse error is
        // logged and leaves any earlier value in place.
        if (state != null && state.has("callbacks")) {
            try {
                JSONArray callbacks = state.getJSONArray("callbacks");
                for (int i = 0; i < callbacks.length(); ++i) {
                    final JSONObject cb = callbacks.getJSONObject(i);
                    if ("PasswordCallback".equals(cb.getString("type"))) {
                        updatedPassword = cb.getJSONArray("input").getJSONObject(0).getString("value");
                    }
                }
            } catch (JSONException ex) {
                Log.e(TAG, "Failed to parse JSON to be sent to server?", ex);
            }
        }
    }

    void saveUpdatedPassword(Bundle bundle) {
        // The key is added only once a password callback has been answered during this fragment's
        // lifetime.
        if (updatedPassword != null) {
            bundle.putString("tsaccount.updated_password", updatedPassword);
        }
    }

    /**
     * Subclasses can override to tweak state after submission, but before parsing it for callbacks.
     */
    JSONObject fixState(JSONObject state)
            throws IOException, JSONException { return state; }

    /**
     * Runs callbacks processing in a loop until login is finished.
     *
     * @param stateIn the state returned upon submission.
     * @return the session key promised in the final state
     *
     * @throws InterruptedException if task has been cancelled.
     * @throws IOException on communication error with server.
     * @throws JSONException server response could not be parsed.
     */
    String afterProcess(JSONObject stateIn, AuthenticationTask task)
            throws InterruptedException, IOException, JSONException {
        // Order per round: publish the state to the UI thread, wait until the answer is put into
        // it, record any changed password, then resubmit. fixState runs on every reply before
        // isNonFinal checks it.
        this.state = fixState(stateIn);
        while (isNonFinal(this.state)) {
            task.publishCallbacks(this.state); // show popup or redirect to browser
            synchronized(this.state) {
                // Needs this object's monitor. Woken by notify from onActivityResult, or ended by
                // InterruptedException when the task is cancelled.
                this.state.wait(); // Blocking until callbacks are answered.
                // Read here, after the user answered but before resubmission replaces the state.
                checkForPasswordUpdate(state);
                state = fixState(sso.submitAuth(getServiceName(), this.state));
            }
        }
        return sso.processResponse(state);
    }

    // Convenience methods
    static Map<String,String> hdr(String name, String value) {
        // Immutable one-entry map.
        return Collections.singletonMap(name, value);
    }
    static final Map<String,String> hdrs(Map<String,String>... headers) {
        // Later maps override earlier ones on equal names, and insertion order is kept. For
        // example, hdrs(hdr("A","1"), hdr("A","2")) yields {A=2}. A null array gives an empty map.
        final Map<String,String> out = new LinkedHashMap<>();
        if (headers != null) for (Map<String,String> hdrs : headers) out.putAll(hdrs);
        return out;
    }

    /**
     * Send login request to server and process results.
     *
     * @param headers fragment specific headers to send through SSOService.
     * @return the session token as string
     *
     * @throws IOException if communication with server fails.
     * @throws InterruptedException if task got cancelled.
     * @throws JSONException server response could not be parsed.
     */
    String loginWith(Map<String,String> headers, AuthenticationTask task)
            throws IOException, JSONException, InterruptedException {
        return afterProcess(submitWithHeaders(headers), task);
    }

    /**
     * Starts the authentication task unless one is already running.
     */
    void doAuthInBackground() {
        // Guards the field so two quick calls cannot start two tasks; onPostExecute clears it so a
        // later call can start again.
        synchronized (this) {
            if (authenticationTask == null) {
                authenticationTask = new AuthenticationTask();
                authenticationTask.execute();
            } else {
                Log.e(TAG, "Ongoing authentication found, will not start another.");
            }
        }
    }

    protected abstract String getServiceName();

    protected abstract void startLogin();

    /**
     * Called from {@link AsyncTask} running in background thread to perform actual authentication.
     *
     * <p>Additional callbacks can be handed to the UI thread by invoking
     *
     * <code>task.publishCallbacks(callbacks)</code>
     *
     * while the login waits until the callbacks are answered.
     *
     * @param task the current task as it can also be cancelled.
     * @return results of the authentication call.
     */
    protected abstract Intent loginInBackground(AuthenticationTask task);

    /**
     * Used for reporting back using intent extra values "errorMessage" and "errorCode".
     *
     * @param code the error code.
     * @param message the error message.
     * @return the intent to be handled by via {@link AsyncTask#onPostExecute}
     */
    Intent failWithMessage(int code, String message) {
        Log.d(TAG, "failWithMessage("+code+", "+message+")");
        return new Intent().putExtras(TSAccount.errorBundle(code, message, new Bundle()));
    }

    /** Convenience method for returning sso communication failure. */
    Intent failWithCommunicationFailure() {
        // Error code 3 with the localized communication failure text.
        return failWithMessage(AccountManager.ERROR_CODE_NETWORK_ERROR, getString(R.string.sso_err_communication_failure));
    }

    void reportError(int code, String message) {
        // The cast assumes the host is a MethodContainerActivity; the null branch covers a
        // fragment that is no longer attached.
        MethodContainerActivity parent = (MethodContainerActivity) getActivity();
        if(parent != null) {
            parent.reportError(code, message);
        } else {
            Log.e(TAG, this.getClass().getName() + " has no parent activity to report error to");
        }
    }

    private void finishLogin(Intent intent) {
        MethodContainerActivity parent = (MethodContainerActivity) getActivity();
        if(parent != null) {
            parent.finishActivity(intent);
        } else {
            Log.e(TAG, this.getClass().getName() + " has no parent activity after completion");
        }
    }

    /**
     * Helper for directly accessing text of UI elements with given id via View.findViewById(id)
     */
    String valueOf(int id) {
        // Only valid after the view exists and when the id names a TextView; otherwise it throws.
        return ((TextView)this.getView().findViewById(id)).getText().toString();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only a running task is cancelled; a finished one has already cleared the field in
        // onPostExecute.
        if (authenticationTask != null
                && authenticationTask.getStatus() == AsyncTask.Status.RUNNING) {
            Log.d(TAG, "Fragment is about to be destroyed, but auth is still running. Cancelling.");
            authenticationTask.cancel(true);
            authenticationTask = null;
        }
    }

    /**
     * Non-static AsyncTask subclass.
     */
    class AuthenticationTask extends AsyncTask<Void, JSONObject, Intent> {

        @Override
        protected Intent doInBackground(Void... params) {
            Log.d(TAG, "Started authenticating");
            return loginInBackground(this);
        }

        @Override
        protected void onProgressUpdate(JSONObject... values) {
            Log.d(TAG, "AuthenticationTask onProgressUpdate");
            super.onProgressUpdate(values);
            // Runs on the UI thread. Keeps the field on the published state so onActivityResult
            // notifies the object the background thread waits on.
            state = values[0];
            processCallbacks(state, this);
        }

        @Override
        protected void onPostExecute(Intent intent) {
            Log.d(TAG, "AuthenticationTask onPostExecute");
            // Cleared first so a new task can be started whichever branch below runs.
            authenticationTask = null; // purge task.
            if (intent == null) {
                Log.d(TAG, "onPostExecute intent is null");
            }else if (handleAuthenticationResult(intent)) {
                Log.d(TAG, "subclass handled resulting intent.");
            } else if (intent.hasExtra("errorMessage")) {
                Log.d(TAG, "AuthenticationTask onPostExecute intent has error");
                // errorCode falls back to -1 when absent.
                reportError(
                    intent.getIntExtra("errorCode", -1),
                    intent.getStringExtra("errorMessage"));
            } else {
                finishLogin(intent);
            }
        }

        @Override
        protected void onCancelled(Intent intent) { onPostExecute(intent); }

        /**
         * Hands the state to the UI thread for callback processing.
         */
        public void publishCallbacks(JSONObject callbacks) { publishProgress(callbacks); }
    }

}
