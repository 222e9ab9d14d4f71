/*
 * requestAd works out a width, picks a size for it, passes a copy of the metadata to the ad
 * handler and keeps the returned view as pending. onAdLoadSuccess swaps a loaded view in for the
 * current one and destroys the old one; onAdLoadFail hides the container only while nothing is
 * shown. The refresh runnable is posted on the main looper and, after each reload, posted again.
 * It is cancelled on detach and scheduled again on attach.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdLoadListener;
import com.ralnotor.troposphere.ads.AdViewSize;
import com.ralnotor.troposphere.ads.AdViewWrapper;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

/**
 * Holds one ad: asks the ad handler (its own, or the navigation manager's) for an ad view as wide
 * as itself and shows it once it has loaded, in place of the one before. With a refresh interval
 * it asks again every so many seconds while it is on screen.
 */
public class AdContainer extends FrameLayout implements AdLoadListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One instance is kept so that removeCallbacks can find and cancel the posted refresh.
     */
    private final Runnable refresher = this::refresh;
    private AdHandler<?> adHandler;
    private JSONObject metadata;
    private AdViewSize bigAdSize, smallAdSize;
    private boolean wantBig = true;
    private int refreshInterval;
    /**
     * adView is the ad on screen; pendingView is the one asked for and not loaded yet, and a newer
     * request destroys it.
     */
    private View adView, pendingView;

    public AdContainer(TroposphereActivity activity, AdHandler<?> adHandler, JSONObject metadata) {
        super(activity);
        this.adHandler = adHandler;
        this.metadata = metadata;
        requestAd();
    }

    public AdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    public void setBigAdSize(AdViewSize size) {
        bigAdSize = size;
    }

    public void setSmallAdSize(AdViewSize size) {
        smallAdSize = size;
    }

    /** Asks for the ad at position pos (its "pos" tag), in the big size when big and it fits. */
    public void setPos(int pos, boolean big) {
        if (metadata == null) metadata = new JSONObject();
        JSONObject tags = metadata.optJSONObject("tags");
        tags = tags == null ? new JSONObject() : Utils.deepCopy(tags);
        tags.put("pos", pos);
        metadata.put("tags", tags);
        wantBig = big;
        requestAd();
    }

    /** Seconds between reloads; 0 stops them. */
    public void setRefreshInterval(int seconds) {
        refreshInterval = seconds;
        schedule();
    }

    public void requestAd() {
        AdHandler<?> h = handler();
        if (h == null) return;
        if (pendingView != null) h.destroyAdView(pendingView);
        pendingView = null;
        // Before layout getWidth is 0, so the width falls back to the parent's width, then to the
        // screen's.
        int widthPx = getWidth() > 0 ? getWidth() : getParent() instanceof View && ((View) getParent()).getWidth() > 0
                ? ((View) getParent()).getWidth() : getResources().getDisplayMetrics().widthPixels;
        JSONObject data = Utils.deepCopy(metadata);
        AdViewSize size = size(Utils.px2dpx(widthPx));
        if (size != null) data.put("size", size);
        Object wrapper = h.getAdView(data, this, widthPx);
        if (wrapper instanceof AdViewWrapper) pendingView = ((AdViewWrapper<?>) wrapper).getAdView();
    }

    /** The big or small size set here, if any. */
    private AdViewSize size(int widthDp) {
        // For example, with big 728 dp wide and small 320 dp, a 600 dp width gives small even when
        // big is wanted. With wantBig false, big is used only when no small size is set and it
        // fits. Otherwise the small size is used, which may be null, so no size is sent.
        if (bigAdSize != null && (wantBig || smallAdSize == null) && bigAdSize.width <= widthDp) return bigAdSize;
        return smallAdSize;
    }

    private AdHandler<?> handler() {
        if (adHandler != null) return adHandler;
        Controller controller = Controller.of(getContext());
        // Without a handler of its own, the container uses the ad handler of the controller found
        // from its context; with no controller the request is skipped.
        return controller == null ? null : controller.manager.getAdHandler();
    }

    private void refresh() {
        requestAd();
        schedule();
    }

    private void schedule() {
        handler.removeCallbacks(refresher);
        // A refresh is posted only while the container is attached; the long multiply keeps large
        // intervals from overflowing int.
        if (refreshInterval > 0 && isAttachedToWindow()) handler.postDelayed(refresher, refreshInterval * 1000L);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(refresher);
        super.onDetachedFromWindow();
    }

    @Override
    public void onAdLoadSuccess(View view) {
        // The same view loading again, for example after a refresh, is only made visible and is
        // not added twice.
        if (view == pendingView) pendingView = null;
        if (view != adView) {
            if (adView != null) {
                removeView(adView);
                AdHandler<?> h = handler();
                if (h != null) h.destroyAdView(adView);
            }
            adView = view;
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // The view is cleared from any old parent before addView, which throws for a view that
            // still has a parent.
            LayoutManager.clearParentView(view);
            addView(view, new LayoutParams(lp != null ? lp.width : LayoutParams.WRAP_CONTENT,
                    lp != null ? lp.height : LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        }
        view.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    @Override
    public void onAdLoadFail() {
        pendingView = null;
        // A failed reload keeps the ad that is shown; only an empty container is hidden.
        if (adView == null) setVisibility(GONE);
    }
}
