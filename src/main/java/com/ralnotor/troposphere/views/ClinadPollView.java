package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;

import com.ralnotor.troposphere.clinadpoll.R;

/**
 * The poll page: its navigation bar and its content, each an HtmlView; the indicator over them
 * goes when the content has been rendered.
 */
public class ClinadPollView extends IndicatorContainer {
    public HtmlView navbar;
    public HtmlView htmlView;

    public ClinadPollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        navbar = findViewById(R.id.navbar);
        htmlView = findViewById(R.id.poll_content);
        htmlView.setHasIndicator();
    }
}
