package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The empty strip below a monograph's fields, as high as the views docked over its bottom.
 */
public class OverdrawItem extends View {
    public OverdrawItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.height = height;
        }
        setLayoutParams(params);
    }
}
