/** Stand-in for the Google Mobile Ads SDK (ad service not rebuilt): receives load results. */
package com.google.android.gms.ads;

public class AdListener {

    /** errorCode 1 = invalid request. */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
