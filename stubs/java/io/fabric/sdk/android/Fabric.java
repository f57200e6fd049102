// Stand-in for Fabric (not served here): it starts the Crashlytics stand-in it is given.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    public static void with(Context context, Crashlytics... kits) {
        for (Crashlytics kit : kits) Crashlytics.start(kit);
    }
}
