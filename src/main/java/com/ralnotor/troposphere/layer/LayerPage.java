/*
 * Represents one page of a layer as a node in a doubly linked list of pages, holding its URLs,
 * resources, cache validators, pending requests and views. prepareView inflates the page's
 * container, refresh layout and HtmlView. If the template and data are already known, it requests
 * the data at once; otherwise it first downloads the page's resources through WebCache.
 * setResources reads those resources, links the previous and next pages by URL through the
 * LayerView's page map, and assigns their ad-cycle positions. When it has created new nodes, it
 * asks the queue handler to extend the pager.
 */
package com.ralnotor.troposphere.layer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.IndicatorContainer;

import org.jsonmap.JSONObject;

/**
 * One page in layer view
 */
class LayerPage implements SwipeRefreshLayout.OnRefreshListener {
    String url;
    String templateUrl;
    private JSONObject resources;
    JSONObject metadata;
    IndicatorContainer container;
    SwipeRefreshLayout refreshLayout;
    HtmlView htmlView;
    String dataEtag;
    String dataLastModified;
    String templateEtag;
    String templateLastModified;
    CacheRequest dataRequest;
    CacheRequest templateRequest;
    public String name;
    /**
     * Neighbour links in the layer's page list; an ad page may sit between two content pages.
     */
    LayerPage prevPage;
    LayerPage nextPage;
    boolean isAd;
    private boolean isPullToRefreshEnabled;
    /**
     * Place of this page in the AdPositioner cycle, or -1 when ads are disabled.
     */
    int position;
    String dataUrl;
    private JSONObject data;
    private boolean rendered;
    private LayerView mLayerView;

    /**
     * Registration in the page map lets a neighbour's setResources find this page by URL instead
     * of creating a duplicate node. A later page with the same URL replaces this map entry.
     */
    LayerPage(LayerView layerView, String url) {
        mLayerView = layerView;
        this.url = url;
        layerView.mPageMap.put(url, this);
    }

    void setActive() {
        // Only the selected page, and only after its HtmlView has reported rendering, gets the
        // activation call, which passes isAd to the page script.
        if (mLayerView.mSelectedPage == this && rendered) {
            htmlView.loadUrl(Utils.format("javascript:setLayerPageActivated(%b)", isAd));
        }
    }

    View prepareView(ViewGroup parent) {
        // The view is built once; later calls return the same container until destroyView clears
        // it.
        if (container != null) return container;
        container = (IndicatorContainer) LayoutInflater.from(mLayerView.getContext()).inflate(R.layout.layer_item, parent, false);
        container.showIndicator();
        refreshLayout = container.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setEnabled(isPullToRefreshEnabled);
        if (mLayerView.mRingColor != null)
            refreshLayout.setColorSchemeColors(Utils.string2color(mLayerView.mRingColor));
        htmlView = container.findViewById(R.id.html);
        htmlView.setHasIndicator();
        htmlView.setLayerType(View.LAYER_TYPE_NONE);
        // Rendering may finish after the page was selected, so setActive runs again here. Until
        // then rendered is false and setActive does nothing.
        htmlView.setRenderListener(() -> {
            rendered = true;
            setActive();
        });
        // A template plus either inline data or a data URL means setResources has already run, so
        // data can be fetched directly. Otherwise the resources are downloaded first through a
        // ResourceDownloader request carrying the controller's tag.
        if ((data != null || dataUrl != null) && templateUrl != null) {
            requestData(false);
        } else { // download page metadata
            CacheRequest tmpRequest = new CacheRequest(url, new ResourceDownloader(mLayerView, this));
            tmpRequest.setTag(mLayerView.controller.getTag());
            WebCache.getInstance().get(tmpRequest);
        }

        return container;
    }

    void setResources(String baseUrl, JSONObject resources) {
        this.resources = resources;
        // Falls back to an empty object when meta is absent; the selected page forwards it at once
        // so the controller tracks the visible page.
        metadata = resources.searchJSONObject("meta", new JSONObject());
        if (mLayerView.mSelectedPage == this) {
            mLayerView.controller.onLocationChange(url, metadata);
        }

        isPullToRefreshEnabled = resources.optBoolean("pull_to_refresh");
        if (refreshLayout != null) {
            refreshLayout.setEnabled(isPullToRefreshEnabled);
        }
        name = resources.optString("layer_name");
        dataUrl = Utils.realUrl(resources.optString("data_url", null), baseUrl);
        data = resources.optJSONObject("data");
        templateUrl = Utils.realUrl(resources.getString("template_url"), baseUrl);

        // Ad pages are linked in by LayerView itself and never extend the list from their own
        // resources.
        if (isAd) return;

        boolean queueSizeChanged = false;

        // Only an unset link is filled, so links already made by a neighbour or by ad insertion
        // are kept. An existing page for the URL is reused; otherwise a new node is created and
        // counted as a queue change.
        if (prevPage == null) {
            String prevUrl = Utils.realUrl(resources.optString("prev_url", null), baseUrl);
            if (prevUrl != null) {
                prevPage = mLayerView.mPageMap.get(prevUrl);
                if (prevPage == null) {
                    prevPage = new LayerPage(mLayerView, prevUrl);
                    queueSizeChanged = true;
                }
                prevPage.nextPage = this;
                // The neighbour's position follows from this one: with interval 3, a page at 0
                // gets a previous page at 3, and a page at 3 gets a next page at 0.
                prevPage.position = mLayerView.mAdPositioner.getPrevPosition(position);
            }
        }

        if (nextPage == null) {
            String nextUrl = Utils.realUrl(resources.optString("next_url", null), baseUrl);
            if (nextUrl != null) {
                nextPage = mLayerView.mPageMap.get(nextUrl);
                if (nextPage == null) {
                    nextPage = new LayerPage(mLayerView, nextUrl);
                    queueSizeChanged = true;
                }
                nextPage.prevPage = this;
                nextPage.position = mLayerView.mAdPositioner.getNextPosition(position);
            }
        }

        // addNewItems rebuilds the adapter only if scrolling allows it and the selected page is at
        // an end of the span with a neighbour beyond it.
        if (queueSizeChanged) {
            mLayerView.mQueueHandler.addNewItems();
        }
    }

    /**
     * Updates title if this page is active
     */
    void updateTitle() {
        // Only the main page of an attached layer view may set the navigation bar title.
        if (!mLayerView.isAttached()) return;
        if (mLayerView.mMainPage != this) {
            return;
        }
        if (metadata == null) {
            return;
        }
        // action_bar.title takes precedence; otherwise the plain title is used, and an empty
        // string is posted when neither exists.
        String title = metadata.searchString("action_bar.title");
        if (title == null) {
            title = metadata.optString("title", "");
        }
        NotificationCenter.postNotification("nav_bar.set_title", "title", title);
    }

    void requestData(boolean refresh) {
        // Each call starts a new DataDownloader with the inline data and the refresh flag.
        DataDownloader downloader = new DataDownloader(mLayerView, this, data, refresh);
        downloader.startDownload();
    }

    void destroyView() {
        // After this, container is null again, so a later prepareView rebuilds the views and
        // restarts the downloads.
        LayoutManager.clearParentView(container);
        container = null;
        if (htmlView != null) {
            htmlView.destroy();
            htmlView = null;
        }
        refreshLayout = null;
        cancelRequests();
    }

    @Override
    public String toString() {
        return Utils.format("\n[%d] isAd: %b, url: %s", position, isAd, url);
    }

    @Override
    public void onRefresh() {
        if (!Utils.isInternetAvailable()) {
            // Without a connection, stop the refreshing state after a delay
            // and show the offline message.
            container.postDelayed(() -> {
                // The check runs after the delay, when the page view may have been destroyed or
                // the layer view removed.
                if (refreshLayout != null && mLayerView.getParent() != null) {
                    refreshLayout.setRefreshing(false);
                    mLayerView.controller.manager.getLayoutManager().showHudMessage(null, mLayerView.mNoInternetConnectionText);
                }
            }, 5000);
            return;
        }
        // Pending data and template requests are cancelled before new ones start.
        cancelRequests();

        // Without resources there is no template or data to fetch yet.
        if (resources != null) {
            requestData(true);
        }
    }

    private void cancelRequests() {
        if (dataRequest != null) {
            dataRequest.cancel();
            dataRequest = null;
        }
        if (templateRequest != null) {
            templateRequest.cancel();
            templateRequest = null;
        }
    }

    void refreshMetadata() {
        // Re-sends this page's metadata to the navigation manager under the page URL.
        mLayerView.controller.manager.handleMetadata(metadata, url);
    }
}
