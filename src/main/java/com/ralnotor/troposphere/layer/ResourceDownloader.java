package com.ralnotor.troposphere.layer;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;

import org.jsonmap.JSONObject;

/**
 * Hands a page the layer JSON fetched from its url, then has it load its data and template.
 */
class ResourceDownloader implements WebCache.AsyncRequestListener {
    private final LayerView mLayerView;
    private final LayerPage mPage;

    ResourceDownloader(LayerView layerView, LayerPage page) {
        mLayerView = layerView;
        mPage = page;
    }

    @Override
    public void requestFinished(CacheResponse response) {
        if (!(response.value instanceof JSONObject)) {
            requestFailed(response);
            return;
        }
        mPage.setResources(response.getLocation(), (JSONObject) response.value);
        // A page released in the meantime loads its data when it is shown again.
        if (mPage.container != null) mPage.requestData(false);
    }

    @Override
    public void requestFailed(CacheResponse response) {
        if (mPage.container != null) mPage.container.hideIndicator();
        mLayerView.controller.requestFailed(response);
    }
}
