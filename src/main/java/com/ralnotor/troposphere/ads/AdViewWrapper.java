package com.ralnotor.troposphere.ads;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad view with the width it was made for and what its load was asked with.
 */
public class AdViewWrapper<T extends View> {
    private final T adView;
    private int layoutWidthPx;
    public List<Object> params = new ArrayList<>();

    public AdViewWrapper(T adView) {
        this.adView = adView;
    }

    public T getAdView() {
        return adView;
    }

    public int getLayoutWidthPx() {
        return layoutWidthPx;
    }

    public void setLayoutWidthPx(int layoutWidthPx) {
        this.layoutWidthPx = layoutWidthPx;
    }
}
