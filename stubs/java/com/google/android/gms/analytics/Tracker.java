// Stand-in for the Google Analytics tracker: each hit it is sent is logged under the tag
// "Analytics" with the tracker's own fields, and not sent anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    public static final String TAG = "Analytics";
    private final TreeMap<String, String> fields = new TreeMap<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        set("&aip", enabled ? "0" : "1");
    }

    public void set(String key, String value) {
        synchronized (fields) {
            fields.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        TreeMap<String, String> all;
        synchronized (fields) {
            all = new TreeMap<>(fields);
        }
        all.putAll(hit);
        Log.i(TAG, all.toString());
    }
}
