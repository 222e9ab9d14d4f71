/*
 * Controller for layer content registered under the layer MIME type. createView builds a LayerView
 * from the base URL and resources and stores it in the jump state under back_view. handleResources
 * and cached-view reuse both report layer open and close notifications when the transition layer
 * changes. Pages call onLocationChange when they become visible, which records the URL and
 * forwards their metadata to the navigation manager.
 */
package com.ralnotor.troposphere.layer;

import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

@TroposphereController(mimeType = "application/x-layer+json")
public class LayerController extends BaseController<LayerView> {

    private JSONObject lastState;
    private String lastName;

    public LayerController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void createView() {
        view = new LayerView(this);
        view.loadFirst(baseUrl, mResources, this);
        mJumpState.put("back_view", view);
    }

    @Override
    protected void handleResources() {
        sendStatistics();
    }

    @Override
    protected void onUseCachedView() {
        sendStatistics();
        view.updateNavbar();
    }

    /**
     * Compares the current jump state's transition.layer with the value remembered from the
     * previous call. Only a present and different value posts events: a close for the previous
     * layer name, if any, then an open for the new one. For example, layer 2 after layer 1 posts
     * both, while layer 2 again posts nothing.
     */
    private void sendStatistics() {
        Integer lastLayer = lastState != null ? lastState.searchInt("transition.layer", null) : null;
        Integer layer = mJumpState.searchInt("transition.layer", null);
        if (layer != null && !layer.equals(lastLayer)) {
            if (lastName != null) {
                NotificationCenter.postNotification("layer.close", "layer_name", lastName);
            }
            NotificationCenter.postNotification("layer.open", "layer_name", mResources.get("layer_name"));
        }
        // Remembered even when nothing was posted, so the next call compares against the latest
        // state.
        lastState = mJumpState;
        lastName = mResources.getString("layer_name");
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        view = null;
        mResources = null;
    }

    /**
     * Keeps the jump state's url on whichever page is currently selected in the layer view.
     */
    void onLocationChange(String url, JSONObject metadata) {
        mJumpState.put("url", url);
        manager.handleMetadata(metadata, url);
    }
}
