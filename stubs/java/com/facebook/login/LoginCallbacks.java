// Stand-in for the Facebook SDK's callback manager: it turns the sign-in activity's result into a
// call of the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public class LoginCallbacks implements CallbackManager {
    /** The request code of the sign-in request that the login button starts. */
    public static final int REQUEST_CODE = 0xFB;

    private FacebookCallback<LoginResult> callback;

    public void register(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) return false;
        String error = data != null ? data.getStringExtra(LoginManager.EXTRA_ERROR) : null;
        String token = data != null ? data.getStringExtra(LoginManager.EXTRA_ACCESS_TOKEN) : null;
        if (error != null) callback.onError(new FacebookException(error));
        else if (resultCode == Activity.RESULT_OK && token != null) callback.onSuccess(new LoginResult(new AccessToken(token)));
        else callback.onCancel();
        return true;
    }
}
