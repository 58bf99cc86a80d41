// Stand-in for Google Mobile Ads' banner view (an ad service, not served here): a plain View
// that logs each banner request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("AdView", "Banner ad requested");
    }
}
