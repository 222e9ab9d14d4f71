/**
 * Stand-in for the Google Mobile Ads SDK (ad service not rebuilt): a banner that loads without network
 * and shows a plain box of the requested size in dp naming the ad unit, size and targeting count.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {
    private AdSize[] adSizes = new AdSize[0];
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes.clone();
    }

    public AdSize getAdSize() {
        return adSizes.length > 0 ? adSizes[0] : null;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            AdSize size = getAdSize();
            // Without a unit or a size this reports onAdFailedToLoad(1), while the SDK's
            // PublisherAdView throws IllegalStateException from loadAd because both must be set
            // first.
            boolean valid = adUnitId != null && !adUnitId.isEmpty() && size != null;
            if (valid) {
                showPlaceholder(size, request.extras.size());
            }
            if (adListener != null) {
                if (valid) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(1);
                }
            }
        });
    }

    private void showPlaceholder(AdSize size, int targetingKeys) {
        float density = getResources().getDisplayMetrics().density;
        TextView box = new TextView(getContext());
        box.setBackgroundColor(0xFFDDDDDD);
        box.setTextColor(Color.BLACK);
        box.setGravity(Gravity.CENTER);
        box.setText("Ad " + adUnitId + "\n" + size + ", targeting keys: " + targetingKeys);
        removeAllViews();
        addView(box, new LayoutParams(Math.round(size.getWidth() * density), Math.round(size.getHeight() * density)));
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
        removeAllViews();
    }
}
