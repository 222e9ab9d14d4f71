/**
 * Stand-in for the Google Mobile Ads SDK (ad service not rebuilt): loads without network when a unit
 * is set and shows a plain full-screen placeholder dialog naming the unit.
 */
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private AdRequest request;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        request = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            // A missing or empty unit gives onAdFailedToLoad(1) here, while the SDK's
            // InterstitialAd throws IllegalStateException from loadAd when no unit was set.
            boolean valid = adUnitId != null && !adUnitId.isEmpty();
            request = valid ? adRequest : null;
            if (adListener != null) {
                if (valid) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(1);
                }
            }
        });
    }

    public boolean isLoaded() {
        return request != null;
    }

    public void show() {
        if (request == null) {
            return;
        }
        String text = "Ad unit: " + adUnitId + "\nTargeting keys: " + request.extras.size();
        request = null;
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle("Advertisement").setMessage(text)
                .setPositiveButton("Close", null).show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
