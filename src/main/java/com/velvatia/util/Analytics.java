/*
 * Sends screen views and ui_action events to Google Analytics. Both go through one static tracker,
 * created on first use from the global_tracker XML config with advertising ID collection turned
 * off.
 */
package com.velvatia.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velvatia.mobiapp.R;

public class Analytics {
    private static Tracker tracker;

    private static Tracker getTracker(Context ctx) {
        if (tracker == null) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(ctx);
            tracker = ga.newTracker(R.xml.global_tracker);
            tracker.enableAdvertisingIdCollection(false);
        }

        return tracker;
    }

    public static void reportScreenToGa(Context ctx, String screenName) {
        Tracker tracker = getTracker(ctx);
        // The screen name stays set on the shared tracker, so it also tags later hits until the
        // next screen report.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void reportEventToGa(Context ctx, String event) {
        Tracker tracker = getTracker(ctx);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction(event)
                .build());
    }

}
