// Stand-in for Google Sign-In's account: the tokens that the sign-in result carried.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken, serverAuthCode;

    public GoogleSignInAccount(String idToken, String serverAuthCode) {
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
