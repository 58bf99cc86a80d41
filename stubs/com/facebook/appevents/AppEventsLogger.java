// Stand-in for the Facebook SDK's app events (a social service, not rebuilt here): it logs.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    public static void deactivateApp(Context context) {
        Log.i("AppEventsLogger", "App deactivated: " + context.getPackageName());
    }
}
