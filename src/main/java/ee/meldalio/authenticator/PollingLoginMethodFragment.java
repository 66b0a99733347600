/*
 * Base fragment for login methods where the server issues a verification code and the client polls
 * until the user confirms it. execPollingTask starts a PollingAuthenticationTask. Its first
 * request uses the subclass's headers, and the state it gets back is published to the UI thread,
 * which shows a progress dialog containing the code. The task then repeats submitAuth while
 * areMethodCallbacks holds, waiting getPollDelayMs between requests, and builds the result intent.
 * The retained instance keeps the task and code across activity recreation. onActivityCreated
 * shows the dialog again, onDestroyView dismisses it, and cancelling the dialog cancels the task.
 */
package ee.meldalio.authenticator;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import ee.meldalio.sso.client.SSOException;
import ee.meldalio.sso.client.SSOService;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PollingLoginMethodFragment extends LoginMethodFragment {

    /**
     * Sentinel returned by the default getPollDelayMs. It means no sleep, so polls run back to
     * back unless a subclass overrides that method.
     */
    private static final int NO_POLL_DELAY = -1;
    private static final String TAG = PollingLoginMethodFragment.class.getSimpleName();
    /**
     * Null means no dialog is showing. showProgress relies on this to avoid opening a second
     * dialog.
     */
    private ProgressDialog progressDialog;
    private PollingAuthenticationTask task;
    /**
     * Empty until the first method-callback state arrives in onProgressUpdate.
     */
    private String verificationCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        // Keeps task, verificationCode and progressDialog alive when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated savedInstanceState: " + savedInstanceState);
        Log.d(TAG, "onActivityCreated verificationCode: " + verificationCode);
        // After recreation, onDestroyView has dropped the old dialog, so a running task opens a
        // new one for the new activity.
        if (task != null) {
            task.showProgress();
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView()");
        // The dialog is tied to the old activity's window, so it is dismissed and cleared before
        // the view goes away.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onDestroyView();
    }

    @Override
    protected Intent loginInBackground(LoginMethodFragment.AuthenticationTask task) {
        Log.d(TAG, "loginInBackground()");
        // not used
        return null;
    }

    /**
     * String resource for the dialog text. It is formatted with the verification code as its
     * argument.
     */
    public abstract int getMethodPollingMessage();

    public abstract int getMethodPollingTitle();

    /**
     * True while the state still asks the client to wait for verification. This drives both the
     * polling loop and onProgressUpdate.
     */
    public abstract boolean areMethodCallbacks(JSONObject obj);

    public abstract Map<String, String> getMethodHeaders();

    public abstract Bundle getMethodBundle();

    public void execPollingTask() {
        task = new PollingAuthenticationTask();
        task.execute();
    }

    /**
     * Delay in milliseconds between polls. Only a positive value causes a sleep.
     */
    public int getPollDelayMs() {
        return NO_POLL_DELAY;
    }

    private class PollingAuthenticationTask extends LoginMethodFragment.AuthenticationTask implements DialogInterface.OnCancelListener {
        private static final String JSON_KEY_HEADER = "header";


        @Override
        public void onCancel(DialogInterface dialog) {
            Log.d(TAG, "onCancel()");
            // cancel(true) interrupts the background thread, so a pending Thread.sleep throws
            // InterruptedException and the loop's isCancelled check stops further polls.
            cancel(true);
        }

        private Intent cancelledIntent() {
            Log.i(TAG, "User cancelled authentication");
            return failWithMessage(AccountManager.ERROR_CODE_CANCELED, getString(R.string.sso_err_auth_cancelled));
        }

        /**
         * Maps the final state to an intent. A cancelled task gives the cancel error, a server
         * error message gives ERROR_CODE_REMOTE_EXCEPTION, and otherwise the session key plus
         * getMethodBundle becomes the account bundle. A non-final state throws
         * IllegalStateException.
         */
        private Intent resultingIntent() {
            Intent i;

            if (isCancelled()) {
                i = cancelledIntent();
            } else {
                if (isNonFinal(state)) {
                    Log.e(TAG, "Should be final state? " + state);
                    throw new IllegalStateException("We should not reach here without final state");
                } else if (sso.hasErrorMessage(state)) {
                    Log.e(TAG, "Failed to login using polling: " + sso.getErrorMessage(state));
                    i = failWithMessage(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, sso.getErrorMessage(state));
                } else {
                    Bundle b = getMethodBundle();

                    i = new Intent().putExtras(
                            TSAccount.tokenToAccountBundle(getActivity(), sso.getSessionKey(state), b));
                }
            }

            return i;
        }

        void showProgress() {
            Log.d(TAG, "showProgress()");
            boolean isVerificationCodeEmpty = verificationCode == null || verificationCode.isEmpty();

            if (isVerificationCodeEmpty) {
                Log.e(TAG, "Verification code is null or empty string");
            }

            // do NOT call 'show' if either progress dialog already exists or verification code is not received yet
            if (progressDialog == null && !isVerificationCodeEmpty) {
                // The dialog is indeterminate and cancelable, with this task as its cancel
                // listener. The verification code is filled into the message resource.
                progressDialog = ProgressDialog.show(getActivity(),
                        getString(getMethodPollingTitle()),
                        getString(getMethodPollingMessage(), verificationCode),
                        true,
                        true,
                        this);
                progressDialog.setCanceledOnTouchOutside(false);
            }
        }

        @Override
        protected void onProgressUpdate(JSONObject... states) {
            try {
                Log.d(TAG, "onProgressUpdate(" + states[0] + ")");
                // The verification code arrives in the header of the method callback state
                if (areMethodCallbacks(states[0])) {
                    // The verification code is read from the "header" field of the state.
                    verificationCode = states[0].getString(JSON_KEY_HEADER);
                    showProgress();
                } else {
                    // States that are not method callbacks go to the base class's handling.
                    super.onProgressUpdate(states);
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: ", e);
                failWithCommunicationFailure();
            }
        }

        @Override
        public Intent doInBackground(Void... v) {
            // sso and state are fields shared with resultingIntent, which reads the last state
            // stored here.
            sso = SSOService.getInstance();
            Intent i;

            try {
                Map<String, String> headers = getMethodHeaders();
                Log.d(TAG, "doInBackground headers: " + headers);

                // The first request sends the previous session and the method's headers.
                state = sso.submitAuth(getServiceName(), getOldSession(), headers, null);
                Log.d(TAG, "doInBackground auth state: " + state);

                if (isNonFinal(state)) {
                    // 1st request gets back verification code
                    publishProgress(state);
                    Log.i(TAG, "Check number: " + state.getString(JSON_KEY_HEADER));

                    // Stops when the state is no longer a method callback or the task is
                    // cancelled. A state that never changes keeps polling.
                    while (areMethodCallbacks(state) && !isCancelled()) {
                        // subsequent requests while method callbacks are received (user didn't complete verification or error)
                        int delay = getPollDelayMs();

                        Log.d(TAG, "doInBackground delay: " + delay);
                        if (delay != NO_POLL_DELAY && delay > 0) {
                            Thread.sleep(delay);
                        }

                        state = sso.submitAuth(getServiceName(), state);
                        Log.d(TAG, "doInBackground poll state: " + state);
                    }

                    afterProcess(state, this);

                    i = resultingIntent();
                } else {
                    // A final state on the first response skips the dialog and the polling.
                    i = resultingIntent();
                }
            } catch (InterruptedException e) {
                Log.d(TAG, "InterruptedException: " + e.getMessage(), e);
                i = cancelledIntent();
            } catch (IOException e) {
                Log.e(TAG, "IOException: " + e.getMessage(), e);
                i = failWithCommunicationFailure();
            } catch (JSONException e) {
                Log.e(TAG, "JSONException: " + e.getMessage(), e);
                i = failWithCommunicationFailure();
            } catch (SSOException e) {
                Log.d(TAG, "SSOException: " + e.getMessage(), e);
                i = failWithMessage(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.getMessage());
            }

            return i;
        }

        @Override
        protected void onPostExecute(Intent i) {
            Log.d(TAG, "onPostExecute()");

            // The dialog is dismissed before the base class handles the result.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            super.onPostExecute(i);
        }

        @Override
        protected void onCancelled(Intent intent) {
            // AsyncTask calls onCancelled instead of onPostExecute after cancel, so this routes
            // cancellation through the same dialog cleanup and result handling.
            onPostExecute(intent);
        }
    }
}
