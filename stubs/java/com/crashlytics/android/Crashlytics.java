// Stand-in for Crashlytics (crash reporting, not served here): it keeps the breadcrumb log in
// memory and writes reported exceptions and the user id to logcat. Nothing leaves the device.
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayDeque;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final int LOG_SIZE = 64;
    private static Crashlytics instance;
    private final ArrayDeque<String> log = new ArrayDeque<>();

    /** The kit that Fabric.with started, or null before. */
    public static Crashlytics getInstance() {
        return instance;
    }

    public static void start(Crashlytics kit) {
        instance = kit;
    }

    /** Keeps the message for the next report; the oldest drop out. */
    public static void log(String message) {
        Crashlytics kit = instance;
        if (kit == null) return;
        synchronized (kit.log) {
            if (kit.log.size() == LOG_SIZE) kit.log.removeFirst();
            kit.log.addLast(message);
        }
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "User identifier " + identifier);
    }
}
