// Stand-in for Google Sign-In's entry point (a sign-in service, not rebuilt here): the sign-in
// request is an intent that the sign-in activity answers with a result; nothing signs in by itself.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Object GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {
        /** The action of the sign-in request. */
        public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
        /** Extras of the sign-in activity's result. */
        public static final String EXTRA_STATUS = "status";
        public static final String EXTRA_ID_TOKEN = "idToken";
        public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";

        /**
         * Ignores the client and gives a bare intent with only ACTION_SIGN_IN, unlike the library,
         * whose intent opens Google's own sign-in activity.
         */
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        /** Null without a result; a status other than 0 is a failure with that code. */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) return null;
            int status = data.getIntExtra(EXTRA_STATUS, GoogleSignInStatusCodes.SIGN_IN_FAILED);
            GoogleSignInAccount account = status != 0 ? null
                : new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN), data.getStringExtra(EXTRA_SERVER_AUTH_CODE));
            return new GoogleSignInResult(account, new Status(status));
        }

        /**
         * Only logs and returns nothing, unlike the library, whose signOut clears the signed-in
         * account and returns a PendingResult<Status>.
         */
        public void signOut(GoogleApiClient client) {
            Log.i("GoogleSignIn", "Signed out");
        }
    }
}
