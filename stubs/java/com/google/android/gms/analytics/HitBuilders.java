// Stand-in for Google Analytics' hit builders: each builds the map of hit fields that the tracker
// stand-in logs.
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

public class HitBuilders {
    public static class HitBuilder<T extends HitBuilder<T>> {
        final TreeMap<String, String> fields = new TreeMap<>();

        HitBuilder(String type) {
            fields.put("&t", type);
        }

        /**
         * Package-private here, unlike the library, where HitBuilder's set(String, String) is
         * public for raw fields.
         */
        @SuppressWarnings("unchecked")
        T put(String key, String value) {
            fields.put(key, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new TreeMap<>(fields);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() { super("screenview"); }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() { super("event"); }
        public EventBuilder setCategory(String category) { return put("&ec", category); }
        public EventBuilder setAction(String action) { return put("&ea", action); }
        public EventBuilder setLabel(String label) { return put("&el", label); }
        public EventBuilder setValue(long value) { return put("&ev", Long.toString(value)); }
    }

    public static class SocialBuilder extends HitBuilder<SocialBuilder> {
        public SocialBuilder() { super("social"); }
        public SocialBuilder setNetwork(String network) { return put("&sn", network); }
        public SocialBuilder setAction(String action) { return put("&sa", action); }
        public SocialBuilder setTarget(String target) { return put("&st", target); }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
        public ExceptionBuilder() { super("exception"); }
        public ExceptionBuilder setDescription(String description) { return put("&exd", description); }
        public ExceptionBuilder setFatal(boolean fatal) { return put("&exf", fatal ? "1" : "0"); }
    }
}
