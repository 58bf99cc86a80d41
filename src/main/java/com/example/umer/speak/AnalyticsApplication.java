package com.example.umer.speak;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application that the manifest names. It holds the one Tracker that the screens send their
 * analytics hits through.
 */
public class AnalyticsApplication extends Application {

    private Tracker mTracker;

    /**
     * The Tracker is created on the first call; later calls hand out the same one.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
