// Stand-in for Google Sign-In's options: what the app asks the sign-in for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, null, false);

    public final String idTokenClientId;
    public final String serverClientId;
    public final boolean email;

    GoogleSignInOptions(String idTokenClientId, String serverClientId, boolean email) {
        this.idTokenClientId = idTokenClientId;
        this.serverClientId = serverClientId;
        this.email = email;
    }

    public static class Builder {
        private String idTokenClientId, serverClientId;
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            idTokenClientId = options.idTokenClientId;
            serverClientId = options.serverClientId;
            email = options.email;
        }

        public Builder requestIdToken(String clientId) {
            idTokenClientId = clientId;
            return this;
        }

        /**
         * Kept apart from the ID token's client ID with no check, unlike the library, which holds
         * one server client ID and rejects a second, different one.
         */
        public Builder requestServerAuthCode(String clientId) {
            serverClientId = clientId;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(idTokenClientId, serverClientId, email);
        }
    }
}
