/*
 * Fetches a page's data and template through the web cache and renders them together once both
 * have answered. mPending counts the open requests, and each callback stores its body or its
 * failure on this object. The last callback to arrive stops the pull-to-refresh spinner and then
 * either reports the failure or renders. ETag and Last-Modified from successful responses go onto
 * the page, and the next refresh sends them back as validators.
 */
package com.ralnotor.troposphere.layer;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;

import org.jsonmap.JSONObject;

/**
 * Loads a page's data (unless the page carries it) and its template, and shows the template
 * rendered with the data. A refresh asks with the validators of the last responses and renders
 * again only when something changed; the pull-to-refresh spinner stops either way.
 */
class DataDownloader {
    private final LayerView mLayerView;
    private final LayerPage mPage;
    private final boolean mRefresh;
    /**
     * Data handed in by the caller; when it is non-null, no data request is made.
     */
    private JSONObject mData;
    private String mTemplate;
    /**
     * The number of requests still waiting for a callback: 1 or 2.
     */
    private int mPending;
    /**
     * Set by any full success. When every response on a refresh is a 304, it stays false and
     * nothing is rendered.
     */
    private boolean mChanged;
    /**
     * Once set, later arrivals no longer store their bodies, and the page is not rendered.
     */
    private CacheResponse mFailure;

    DataDownloader(LayerView layerView, LayerPage page, JSONObject data, boolean refresh) {
        mLayerView = layerView;
        mPage = page;
        mData = data;
        mRefresh = refresh;
    }

    void startDownload() {
        // Each request is kept on the page until its callback clears it.
        if (mData == null) mPage.dataRequest = request(mPage.dataUrl, true);
        mPage.templateRequest = request(mPage.templateUrl, false);
    }

    private CacheRequest request(String url, final boolean isData) {
        // Each request adds one here; its callback takes one away in arrived.
        mPending++;
        CacheRequest request = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                arrived(response, isData);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                arrived(response, isData);
            }
        });
        String etag = isData ? mPage.dataEtag : mPage.templateEtag;
        String lastModified = isData ? mPage.dataLastModified : mPage.templateLastModified;
        // Validators go out only on a refresh, so a first load always asks for full responses.
        if (mRefresh && etag != null) request.addRequestHeader("If-None-Match", etag);
        if (mRefresh && lastModified != null) request.addRequestHeader("If-Modified-Since", lastModified);
        request.setTag(mLayerView.controller.getTag());
        return request.execute();
    }

    private void arrived(CacheResponse response, boolean isData) {
        CacheResponse source = response;
        // A success replaces the validators with this response's headers.
        if (response.isSuccess()) {
            mChanged = true;
            if (isData) {
                mPage.dataEtag = response.getHeader("ETag");
                mPage.dataLastModified = response.getHeader("Last-Modified");
            } else {
                mPage.templateEtag = response.getHeader("ETag");
                mPage.templateLastModified = response.getHeader("Last-Modified");
            }
        } else if (response.getStatusCode() == 304) {
            // Not modified: the response kept from the last load serves.
            source = WebCache.getInstance().get(response.getURL());
        } else {
            mFailure = response;
        }
        if (isData) {
            mPage.dataRequest = null;
            // Because mFailure is checked here, a failure of the first arrival also keeps the
            // second one's body from being stored.
            if (mFailure == null) mData = source.getJSONResources();
        } else {
            mPage.templateRequest = null;
            if (mFailure == null) mTemplate = source.getStringValue();
        }
        // With two requests, the first arrival leaves 1 and returns, and the second brings it to 0
        // and goes on.
        if (--mPending > 0) return;

        // The spinner stops whatever the outcome.
        if (mPage.refreshLayout != null) mPage.refreshLayout.setRefreshing(false);
        // A failure takes precedence over any change: the indicator is hidden and the controller
        // is told.
        if (mFailure != null) {
            mPage.container.hideIndicator();
            mLayerView.controller.requestFailed(mFailure);
        } else if (mChanged) {
            // Rendering here needs both the template and the data, either fresh or taken from the
            // cache after a 304.
            mPage.htmlView.loadDataWithBaseUrl(mPage.url, mLayerView.controller.renderTemplate(mTemplate, mData));
        }
    }
}
