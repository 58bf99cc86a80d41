// Stand-in for the Facebook SDK's entry point (a social sign-in service, not rebuilt here):
// initialising only logs.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    public static void sdkInitialize(Context applicationContext) {
        Log.i("FacebookSdk", "Initialized for " + applicationContext.getPackageName());
    }
}
