// Stand-in for the Facebook SDK's callback manager: the activity results that the login button's
// sign-in request gets back go through it to the registered callback.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginCallbacks;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new LoginCallbacks();
        }
    }
}
