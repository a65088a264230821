/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics.java): it keeps the hits it is sent,
 * each with the screen name set at the time, so they can be read back.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        if (screenName != null)
            hit.put("&cd", screenName);
        hits.add(hit);
    }

    /**
     * Screen names of the screen views sent so far, oldest first.
     */
    public synchronized List<String> getScreenViews() {
        List<String> names = new ArrayList<>();
        for (Map<String, String> hit : hits) {
            if ("screenview".equals(hit.get("&t")))
                names.add(hit.get("&cd"));
        }
        return names;
    }
}
