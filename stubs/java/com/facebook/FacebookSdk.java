// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): it only notes the
// application context that the login stand-ins run in.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        Log.i("Facebook", "SDK initialized for " + applicationContext.getPackageName());
    }
}
