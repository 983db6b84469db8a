/*
 * Sends Google Analytics screen views and events, building each named tracker once and caching it
 * in a static map shared by all callers.
 */
package com.peldedex.android.videos.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.peldedex.android.videos.R;

import java.util.HashMap;

public class AnalyticsUtils {
    
    
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
    }
    /**
     * Filled lazily by getGoogleTracker; entries stay for the life of the process.
     */
    static HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    
    /**
     * Synchronized so that concurrent first calls create only one tracker per name; APP_TRACKER is
     * built from a property ID string and GLOBAL_TRACKER from the app_tracker XML config.
     */
    synchronized static Tracker getGoogleTracker(Context context, TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            Tracker tracker = trackerId == TrackerName.APP_TRACKER ? analytics.newTracker("UA-00000000-0"):analytics.newTracker(R.xml.app_tracker);
            mTrackers.put(trackerId, tracker);
        }
        return mTrackers.get(trackerId);
    }

    public static void sendScreenViews(Context context, String name) {
        Tracker t = getGoogleTracker(context, TrackerName.APP_TRACKER);
        // Screen names get a /screen/ prefix, so web/Cats is sent as /screen/web/Cats; the name
        // stays set on the shared tracker for later hits.
        t.setScreenName("/screen/" + name);
        t.send(new HitBuilders.AppViewBuilder().build());
    }


    public static void sendEvent(Context context, String category, String action, String label) {
        Tracker t = getGoogleTracker(context, TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

}
