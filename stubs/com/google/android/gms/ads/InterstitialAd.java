// Stand-in for Google Mobile Ads' interstitial (an ad service, not served here): the type alone,
// as Main_Activity only declares a field of it.
package com.google.android.gms.ads;

public class InterstitialAd {
}
