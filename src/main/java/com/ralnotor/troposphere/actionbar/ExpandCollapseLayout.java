package com.ralnotor.troposphere.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

/**
 * The collapsed search bar of search mode. It grows out of the action bar's end edge, where the
 * search icon sits, in place of the action bar, and shrinks back into it.
 */
public class ExpandCollapseLayout extends FrameLayout {
    public ExpandCollapseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shrinks into the toolbar's end edge; then the bar hides and the toolbar comes back. */
    public void collapseToIcon(final Toolbar toolbar, final SearchBarView bar) {
        setPivotX(getWidth());
        animate().scaleX(0.1f).alpha(0f).setDuration(SearchBarView.ANIMATION_DURATION).withEndAction(() -> {
            setVisibility(GONE);
            setScaleX(1f);
            setAlpha(1f);
            bar.setVisibility(GONE);
            if (toolbar != null) {
                toolbar.setVisibility(VISIBLE);
                toolbar.setAlpha(0.1f);
                toolbar.animate().alpha(1f).setDuration(SearchBarView.ANIMATION_DURATION);
            }
        });
    }

    /** Grows out of the toolbar's end edge while the toolbar fades away. */
    public void expandFromIcon(final Toolbar toolbar) {
        setVisibility(VISIBLE);
        setPivotX(toolbar != null && toolbar.getWidth() > 0 ? toolbar.getWidth() : getWidth());
        setScaleX(0.1f);
        setAlpha(0f);
        animate().scaleX(1f).alpha(1f).setDuration(SearchBarView.ANIMATION_DURATION);
        if (toolbar != null) {
            toolbar.animate().alpha(0f).setDuration(SearchBarView.ANIMATION_DURATION).withEndAction(() -> toolbar.setVisibility(View.GONE));
        }
    }
}
