// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions:
// what the sign-in screen is asked for (ID token for a server client id, email, preset account).
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    /**
     * Asks for nothing in this stub, unlike the library's DEFAULT_SIGN_IN, which requests the user
     * ID and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false, null);

    final String serverClientId;
    final boolean requestEmail;
    final String accountName;

    private GoogleSignInOptions(String serverClientId, boolean requestEmail, String accountName) {
        this.serverClientId = serverClientId;
        this.requestEmail = requestEmail;
        this.accountName = accountName;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean requestEmail;
        private String accountName;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            requestEmail = options.requestEmail;
            accountName = options.accountName;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, requestEmail, accountName);
        }
    }
}
