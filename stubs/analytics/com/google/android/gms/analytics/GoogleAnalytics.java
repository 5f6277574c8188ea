/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry serves:
 * the members this app calls, sending nothing anywhere. Hits are written to the log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    /** The context may be null; it is not used. */
    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** configResId names the tracker's settings (R.xml.global_tracker). */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
