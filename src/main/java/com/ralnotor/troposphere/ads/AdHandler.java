package com.ralnotor.troposphere.ads;

import android.view.View;

import androidx.annotation.NonNull;

import org.jsonmap.JSONObject;

/**
 * Makes ad views for the pages that show ads; the ads module installs one in the navigation
 * manager.
 */
public interface AdHandler<T> {
    T getAdView(JSONObject data, AdLoadListener owner, int layoutWidthPx);

    AdViewSize getBigAdSize();

    void destroyAdView(View view);

    /** Loads a new ad into an existing view. */
    default void refreshAd(T wrapper, JSONObject adData, AdLoadListener owner) {
    }

    default void startLoad(@NonNull T wrapper) {
    }
}
