/*
 * Lays a progress bar, centred, over whatever the frame holds. The bar is created and added as a
 * child on the first show, then only switched between visible and gone.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A frame that can show a progress indicator over its content while it loads.
 */
public class IndicatorContainer extends FrameLayout {
    /**
     * Null until the first showIndicator; after that the same bar is reused.
     */
    private ProgressBar indicator;

    public IndicatorContainer(Context context) {
        super(context);
    }

    public IndicatorContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showIndicator() {
        if (indicator == null) {
            indicator = new ProgressBar(getContext());
            addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // Children added after the bar would draw over it, so it is moved to the top each time
        // before it is shown.
        indicator.bringToFront();
        indicator.setVisibility(View.VISIBLE);
    }

    public void hideIndicator() {
        if (indicator != null) indicator.setVisibility(View.GONE);
    }
}
