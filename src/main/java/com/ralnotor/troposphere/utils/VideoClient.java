/*
 * Adds the view that the web view hands over for full screen to the activity window's decor view,
 * filling it. On hide it removes that view and tells the web view through the saved callback. The
 * view and the callback are kept between the two calls, and a second show ends the first one
 * before it.
 */
package com.ralnotor.troposphere.utils;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.ralnotor.troposphere.TroposphereActivity;

/**
 * Lets web views play video full screen: the video's view covers the activity until the page or
 * the user ends full screen.
 */
public class VideoClient extends WebChromeClient {
    private final TroposphereActivity activity;
    private View customView;
    private CustomViewCallback callback;

    public VideoClient(TroposphereActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (customView != null) onHideCustomView();
        customView = view;
        this.callback = callback;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        // A hide with no view shown returns at once, so the callback of a finished full screen is
        // not called again.
        if (customView == null) return;
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(customView);
        customView = null;
        callback.onCustomViewHidden();
        callback = null;
    }
}
