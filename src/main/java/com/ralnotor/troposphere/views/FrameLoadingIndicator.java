package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A slideshow page: its image with an indicator over it until the image has come.
 */
public class FrameLoadingIndicator extends IndicatorContainer {
    public FrameLoadingIndicator(Context context) {
        super(context);
    }

    public FrameLoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
