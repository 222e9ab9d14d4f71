package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of a modal page: its parts stacked top to bottom, and touches kept from the page below.
 */
public class ModalLayout extends LinearLayout {
    public ModalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
    }
}
