package com.ralnotor.troposphere.core;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A controller with a view and the page life cycle: a jump to one of its pages creates the view
 * (or reuses a cached one), then handleResources queues the resources it needs with
 * addAsynchronousRequest, downloadAdditionalResources fetches them, resourceDownloaded hears of
 * each and resourcesDownloaded of the last (a failure goes to requestFailed instead). App-wide
 * controllers see every jump in handleJump.
 */
public abstract class BaseController<V extends View> extends Controller {
    protected V view;
    protected JSONObject mResources;
    protected JSONObject mJumpState;
    protected JSONObject metadata;
    protected String baseUrl;
    protected Map<String, AsyncState> asyncStates;
    private CacheResponse response;
    private boolean viewCacheInvalid;

    public BaseController(NavigationManager manager) {
        super(manager);
    }

    public V getView() {
        return view;
    }

    public JSONObject getJumpState() {
        return mJumpState;
    }

    public void setJumpState(JSONObject jumpState) {
        mJumpState = jumpState;
    }

    public JSONObject getJumpResources() {
        return mResources;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    /** Where the page came from, after redirects. */
    public String getBaseLocation() {
        return response == null ? baseUrl : response.getLocation();
    }

    public String getMimeType() {
        return response == null ? null : response.getContentType();
    }

    boolean isModal() {
        TroposphereController a = annotation();
        return a != null && a.isModal();
    }

    @Override
    Map<?, ?> templateContext() {
        return mResources;
    }

    /**
     * Shows a page of this controller, reusing the view when the page is cached, or the view its
     * jump state keeps under back_view when the page comes back.
     */
    @SuppressWarnings("unchecked")
    void showPage(CacheResponse page) {
        TroposphereController a = annotation();
        Object kept = page.getState() == null ? null : page.getState().get("back_view");
        boolean cached = a != null && a.cacheEnabled() && view != null && page.getURL().equals(baseUrl);
        if ((cached || kept != null) && !viewCacheInvalid) {
            if (kept != null) {
                view = (V) kept;
                baseUrl = page.getURL();
                mResources = resources(page);
            }
            response = page;
            metadata = page.getMetadata();
            mJumpState = page.getState();
            manager.getLayoutManager().showPage(view, isModal());
            onUseCachedView();
            return;
        }
        cancelDownloadingResources();
        viewCacheInvalid = false;
        response = page;
        baseUrl = page.getURL();
        mResources = resources(page);
        metadata = page.getMetadata();
        mJumpState = page.getState();
        if (view == null) createView();
        if (view != null) manager.getLayoutManager().showPage(view, isModal());
        handleResources(page);
    }

    private static JSONObject resources(CacheResponse page) {
        return page.value instanceof JSONObject ? (JSONObject) page.value : page.getJSONResources();
    }

    /** An app-wide controller hears of every jump here. */
    public boolean handleJump(CacheResponse response) {
        onNewJump(response);
        return false;
    }

    protected void onNewJump(CacheResponse response) {
    }

    protected void onUseCachedView() {
    }

    /** Makes the view; by default from the layout the config names under "layout". */
    @SuppressWarnings("unchecked")
    protected void createView() {
        String layout = Config.opt(getAddress("layout"));
        if (layout != null) {
            view = (V) getLayoutInflater().inflate(getResources().getIdentifier(layout, "layout", getPackageName()), null);
        }
    }

    protected void handleResources(CacheResponse response) {
        handleResources();
    }

    protected void handleResources() {
        downloadAdditionalResources();
    }

    protected void addAsynchronousRequest(String url, String key) {
        addAsynchronousRequest(url, key, null);
    }

    protected void addAsynchronousRequest(String url, String key, Map<String, Object> params) {
        if (url == null) return;
        if (asyncStates == null) asyncStates = new HashMap<>();
        AsyncState old = asyncStates.get(key);
        if (old != null && old.request != null) old.request.cancel();
        AsyncState state = new AsyncState();
        state.url = url;
        state.params = params;
        asyncStates.put(key, state);
    }

    /** Fetches the queued resources; with none outstanding, resourcesDownloaded runs at once. */
    protected void downloadAdditionalResources() {
        if (asyncStates == null) asyncStates = new HashMap<>();
        final Map<String, AsyncState> states = asyncStates;
        List<CacheRequest> requests = new ArrayList<>();
        for (final AsyncState state : states.values()) {
            if (state.request != null || state.response != null || state.failed) continue;
            state.request = new CacheRequest(state.url, new WebCache.AsyncRequestAdapter() {
                @Override
                public void requestFinished(CacheResponse response) {
                    state.request = null;
                    state.response = response;
                    state.value = response.value;
                    resourceDownloaded(response);
                    finishIfDone(states);
                }

                @Override
                public void requestFailed(CacheResponse response) {
                    state.request = null;
                    state.failed = true;
                    BaseController.this.requestFailed(response);
                    finishIfDone(states);
                }
            });
            state.request.setTag(getTag());
            requests.add(state.request);
        }
        for (CacheRequest request : requests) WebCache.getInstance().get(request);
        if (requests.isEmpty()) finishIfDone(states);
    }

    /** resourcesDownloaded runs once every resource has come; after a failure it doesn't. */
    private void finishIfDone(Map<String, AsyncState> states) {
        if (states != asyncStates) return;
        for (AsyncState state : states.values()) {
            if (state.response == null) return;
        }
        resourcesDownloaded();
    }

    public AsyncState getAsyncState(String key) {
        return asyncStates == null ? null : asyncStates.get(key);
    }

    public Drawable getDrawable(String asyncKey) {
        AsyncState state = getAsyncState(asyncKey);
        return state != null && state.value instanceof Drawable ? (Drawable) state.value : null;
    }

    protected synchronized void resourceDownloaded(CacheResponse response) {
    }

    protected void resourcesDownloaded() {
    }

    /** A resource could not be had: the page says so. */
    public void requestFailed(CacheResponse response) {
        manager.getLayoutManager().showHudMessage(getErrorTitle(response.getStatusCode()), response.getURL());
    }

    /** Stops the downloads of the page that goes. */
    public synchronized void cancelDownloadingResources() {
        if (asyncStates != null) {
            for (AsyncState state : asyncStates.values()) {
                if (state.request != null) state.request.cancel();
            }
        }
        asyncStates = null;
    }

    /** The next jump to this controller's page makes its view anew. */
    @Override
    public void invalidateViewCaches() {
        viewCacheInvalid = true;
    }
}
