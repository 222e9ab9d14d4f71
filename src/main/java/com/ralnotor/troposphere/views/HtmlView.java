package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnotor.troposphere.core.Controller;

/**
 * A web view for the app's HTML: links go to its controller's processUrl, and its render listener
 * and the indicator of the container around it hear when a page has finished.
 */
public class HtmlView extends WebView {
    /** Hears that the page has been rendered. */
    public interface RenderListener {
        void renderCompleted();
    }

    private RenderListener renderListener;
    private boolean hasIndicator;
    private boolean clientForced;

    public HtmlView(Context context) {
        super(context);
        init();
    }

    public HtmlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        super.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Controller controller = Controller.of(getContext());
                if (controller == null) return false;
                controller.processUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                rendered();
            }
        });
    }

    /** Shows html as if it had come from baseUrl, so its relative links resolve against it. */
    public void loadDataWithBaseUrl(String baseUrl, String data) {
        loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null);
    }

    /** The IndicatorContainer around this view stops its indicator when the page is rendered. */
    public void setHasIndicator() {
        hasIndicator = true;
    }

    public void setLayerType(int layerType) {
        setLayerType(layerType, null);
    }

    public void setRenderListener(RenderListener renderListener) {
        this.renderListener = renderListener;
    }

    /** Uses client instead of the app's own, for good. */
    public void forceWebViewClient(WebViewClient client) {
        clientForced = true;
        super.setWebViewClient(client);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        if (!clientForced) super.setWebViewClient(client);
    }

    private void rendered() {
        if (hasIndicator) {
            for (ViewParent p = getParent(); p != null; p = p.getParent()) {
                if (p instanceof IndicatorContainer) {
                    ((IndicatorContainer) p).hideIndicator();
                    break;
                }
            }
        }
        if (renderListener != null) renderListener.renderCompleted();
    }
}
