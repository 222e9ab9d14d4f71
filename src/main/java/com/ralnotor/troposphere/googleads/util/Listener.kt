/*
 * Forwards AdListener callbacks for one PublisherAdView to an AdLoadListener: failures report
 * onAdLoadFail without the error code, and loads report success with the view.
 */
package com.ralnotor.troposphere.googleads.util

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.ralnotor.troposphere.ads.AdLoadListener

/**
 * Wraps the given listener to forward AdListener callbacks to the AdLoadListener interface.
 */
class Listener(private val adLoadListener: AdLoadListener,
               private val mAdView: PublisherAdView) : AdListener() {
    override fun onAdFailedToLoad(errorCode: Int) {
        super.onAdFailedToLoad(errorCode)
        adLoadListener.onAdLoadFail()
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        adLoadListener.onAdLoadSuccess(mAdView)
    }
}
