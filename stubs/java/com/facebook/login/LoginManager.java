// Stand-in for the Facebook SDK's login manager: it builds the sign-in request that the login
// button starts, and logs out, which here only ends what the stand-ins hold.
package com.facebook.login;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LoginManager {
    /** The action of the sign-in request; the sign-in activity answers it with a result. */
    public static final String ACTION_SIGN_IN = "com.facebook.login.SIGN_IN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** Extras of the sign-in activity's result. */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public Intent createSignInIntent(List<String> permissions) {
        return new Intent(ACTION_SIGN_IN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
    }

    public void logOut() {
        // Only writes to logcat; the SDK's logOut clears the current access token and profile.
        Log.i("Facebook", "Logged out");
    }
}
