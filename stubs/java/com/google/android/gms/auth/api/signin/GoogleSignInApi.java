// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi.
// getSignInIntent gives an intent for Google's sign-in screen (ACTION_SIGN_IN in the package
// com.google.android.gms) carrying the client's GoogleSignInOptions as the EXTRA_SERVER_CLIENT_ID,
// EXTRA_REQUEST_EMAIL and EXTRA_ACCOUNT_NAME extras. That screen answers with a result intent:
// signed in when it carries EXTRA_EMAIL (with EXTRA_ID_TOKEN, the ID token for the server client
// id), else failed. A test plays the screen by returning such an intent to the activity.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    public static final String EXTRA_ACCOUNT_NAME = "accountName";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ID_TOKEN = "idToken";
    /** Status code of a sign-in that ended without an account (cancelled or failed). */
    public static final int SIGN_IN_FAILED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions o = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        if (o == null) {
            o = GoogleSignInOptions.DEFAULT_SIGN_IN;
        }
        return new Intent(ACTION_SIGN_IN)
                .setPackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE)
                .putExtra(EXTRA_SERVER_CLIENT_ID, o.serverClientId)
                .putExtra(EXTRA_REQUEST_EMAIL, o.requestEmail)
                .putExtra(EXTRA_ACCOUNT_NAME, o.accountName);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_EMAIL)) {
            return new GoogleSignInResult(new Status(SIGN_IN_FAILED, "sign-in failed or cancelled"), null);
        }
        return new GoogleSignInResult(Status.SUCCESS, new GoogleSignInAccount(
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID_TOKEN)));
    }

    /** No account is kept between sign-ins, so there is nothing to drop. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(Status.SUCCESS);
    }
}
