// Stand-in for Google Analytics' Tracker (an analytics service, not served here): each hit is
// logged with the screen name set last.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", "Hit on screen " + screenName + ": " + hit);
    }
}
