package com.ralnotor.troposphere.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.drugmonograph.R;
import com.ralnotor.troposphere.utils.Utils;

/**
 * A monograph field on tablets: its name (drug_field_name) in a left pane a set percentage of the
 * width wide, beside its content, with side paddings set for each orientation.
 */
public class DrugItemView extends LinearLayout {
    private int leftPaneWidth;
    private int paddingLandscape = -1;
    private int paddingPortrait = -1;

    public DrugItemView(Context context) {
        super(context);
    }

    public DrugItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Percent of the width; 0 leaves the layout's width. */
    public void setLeftPaneWidth(int percent) {
        leftPaneWidth = percent;
        requestLayout();
    }

    /** Side padding in landscape, px; -1 leaves the layout's. */
    public void setContentPaddingLandscape(int px) {
        paddingLandscape = px;
        applyPadding(getResources().getConfiguration());
    }

    public void setContentPaddingPortrait(int px) {
        paddingPortrait = px;
        applyPadding(getResources().getConfiguration());
    }

    private void applyPadding(Configuration configuration) {
        int padding = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? paddingLandscape : paddingPortrait;
        if (padding >= 0) setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyPadding(newConfig);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View name = findViewById(R.id.drug_field_name);
        if (leftPaneWidth > 0 && name != null && Utils.isTablet()) {
            int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            name.getLayoutParams().width = width * leftPaneWidth / 100;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
