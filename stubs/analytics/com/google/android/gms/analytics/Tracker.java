/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): keeps the screen name and writes
 * each hit to the log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";
    private String screenName;
    private boolean advertisingIdCollection = true;

    public void enableAdvertisingIdCollection(boolean enable) {
        advertisingIdCollection = enable;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<>(hit);
        if (screenName != null) params.put("screen", screenName);
        params.put("adid", String.valueOf(advertisingIdCollection));
        Log.i(TAG, "hit " + params);
    }
}
