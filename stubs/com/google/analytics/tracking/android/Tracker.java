package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for a Google Analytics tracker (see GoogleAnalytics): it keeps every hit it is sent. */
public class Tracker {
    private final Map<String, String> params = new HashMap<String, String>();
    /** The hits sent, each with the tracker's parameters. */
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        params.put(key, value);
    }

    /**
     * Hits are kept even when the app has opted out, whereas the library drops them then.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(params);
        sent.putAll(hit);
        hits.add(sent);
    }
}
