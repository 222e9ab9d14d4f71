package com.ralnotor.troposphere.ads;

import android.view.View;

/**
 * Hears whether an ad view got its ad.
 */
public interface AdLoadListener {
    void onAdLoadFail();

    void onAdLoadSuccess(View adView);
}
