/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics), which Maven Central doesn't
 * serve. It sends nothing: it keeps the screen name and every hit it is given in memory and logs
 * each hit.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";
    private String screenName;
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    public Tracker() {
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Keeps a copy of the hit, with the screen name set at the time it was sent.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("screenName", screenName);
        }
        sentHits.add(hit);
        Log.d(TAG, "send: " + hit);
    }
}
