package com.ralnotor.troposphere.layer;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager that shows the layer's pages side by side.
 */
public class LayerPager extends ViewPager {
    public LayerPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
