/*
 * Shows hierarchy JSON content as one or two columns in a HierarchyView; the right column can
 * instead show HTML rendered from a template. handleResources reads the jump's resources, fills
 * one column directly and queues async requests for the other column or a template, each tagged
 * with its target column. resourcesDownloaded then renders any HTML for the right column and fills
 * each column from its response, stopping if a response is still missing.
 * cancelDownloadingResources also saves the view state, which onUseCachedView restores.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.HierarchyView;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController(
        cacheEnabled = true,
        mimeTypes = {"application/x-hierarchy+json", "application/x-hierarchy-html+json"}
)
public class HierarchyController extends BaseController<HierarchyView> {
    // True when the jump's content is the HTML variant; on such pages no bookmark URL change is
    // posted.
    private boolean isHtml;

    public HierarchyController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void createView() {
        view = new HierarchyView(this);
    }

    @Override
    protected void onUseCachedView() {
        view.restoreState();
    }

    @Override
    protected void handleResources(CacheResponse response) {
        view.setHistoryState(mJumpState);
        String type = response.getContentType();
        isHtml = type.equals("application/x-hierarchy-html+json");
        // Two columns only on a tablet, and only when the resources ask for it.
        boolean isTwoLevel = mResources.optBoolean("is_two_level", false) && Utils.isTablet();
        view.setIsTwoLevel(isTwoLevel);
        JSONArray items = mResources.optJSONArray("items");
        String backUrl = mResources.optString("parent_url", null);
        String url;

        // Three layouts. The HTML variant loads its template into the right column. A two-level
        // tablet page with a parent URL shows its own items on the right and loads the parent into
        // the left. Otherwise the items go left and, when two-level, the selected item's target
        // loads on the right.
        if (isHtml) {
            url = mResources.optString("template_url");
            url = Utils.realUrl(url, baseUrl);
            getResource(url, HierarchyView.ColumnType.RIGHT, true, false);
        } else if (Utils.isTablet() && isTwoLevel && backUrl != null) {
            view.setColumnData(items, HierarchyView.ColumnType.RIGHT, baseUrl);
            url = Utils.realUrl(backUrl, baseUrl);
            getResource(url, HierarchyView.ColumnType.LEFT, false, false);
        } else {
            //set right column
            if (isTwoLevel) {
                // The index from view.getSelectedId chooses whose target_url fills the right
                // column.
                JSONObject obj = items.getJSONObject(view.getSelectedId());
                url = Utils.getAlternativeResourceUrl(obj.get("target_url"), baseUrl);
                getResource(url, HierarchyView.ColumnType.RIGHT, true, false);
            }
            view.setColumnData(items, HierarchyView.ColumnType.LEFT, baseUrl);
        }

        // Downloads start only if at least one request was queued above.
        if (asyncStates != null && !asyncStates.isEmpty()) {
            downloadAdditionalResources();
        }

        String title = null;
        if (mResources.optBoolean("show_content_title")) {
            title = metadata.optString("title", null);
        }
        view.setContentTitle(mResources.optJSONObject("content_title"));
        view.setTitle(title);
    }

    // With keepRest, only the right pane shows a loading indicator and the base cancel runs before
    // queuing; without it, the main indicator shows and earlier requests stay queued. The request
    // is keyed by column name and carries the column as a param. Unless force is set, the caller
    // must start downloads itself with downloadAdditionalResources.
    public void getResource(String url, HierarchyView.ColumnType targetColumn, boolean keepRest, boolean force) {
        if (url == null) return;
        if (keepRest) {
            view.hideIndicator();
            view.getRightView().showIndicator();
            super.cancelDownloadingResources();
        } else {
            view.showIndicator();
        }
        addAsynchronousRequest(url, targetColumn.name(), Utils.mapFromArray("targetColumn", targetColumn));

        if (force) {
            downloadAdditionalResources();
        }
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        Controller.AsyncState state = getAsyncState(HierarchyView.ColumnType.RIGHT.name());
        String html = null;
        String resourceUrl = null;
        if (state != null) {
            String type = state.response.getContentType();
            // HTML variant: template_url is resolved against the response's own URL and read from
            // WebCache, and html stays null unless a cached 200 response exists.
            if (type.equals("application/x-hierarchy-html+json")) {
                JSONObject resources = (JSONObject) state.value;
                resourceUrl = state.response.getURL();
                String templateUrl = resources.optString("template_url");
                templateUrl = Utils.realUrl(templateUrl, state.response.getURL());
                if (templateUrl != null) {
                    CacheResponse res = WebCache.getInstance().get(templateUrl);
                    if (res != null && res.getStatusCode() == 200) {
                        String template = res.getStringValue();
                        html = renderTemplate(template, resources.getJSONObject("data"));
                    }
                }
            } else if (type.contains("mustache")) {
                // A mustache response is rendered with this jump's own data and loaded against
                // baseUrl.
                String template = (String) state.value;
                html = renderTemplate(template, this.mResources.optJSONObject("data"));
                resourceUrl = baseUrl;
            }
        }

        view.hideIndicator();
        for (String key : asyncStates.keySet()) {
            state = getAsyncState(key);

            //We are missing some items
            if (state.response == null) return;

            HierarchyView.ColumnType targetColumn = (HierarchyView.ColumnType) state.params.get("targetColumn");
            // When HTML was built, the right column shows it instead of items.
            if (targetColumn == HierarchyView.ColumnType.RIGHT && html != null) {
                view.loadHtml(resourceUrl, html);
                changeBookmarkUrl(state.response);
                continue;
            }

            JSONObject resources = (JSONObject) state.value;
            JSONArray items;
            if (targetColumn == HierarchyView.ColumnType.RIGHT) {
                // Only plain hierarchy JSON fills the right column; any other type is handed to
                // processUrl and the remaining states are skipped.
                if (state.response.getContentType().equals("application/x-hierarchy+json")) {
                    NotificationCenter.postNotification("google_ads.load", (JSONObject) Utils.getFromMap("meta.ad", resources));
                    items = resources.optJSONArray("items");
                    view.setColumnData(items, targetColumn, state.response.getURL());
                    changeBookmarkUrl(state.response);
                } else {
                    processUrl(state.response.getURL());
                    return;
                }
            } else {
                items = resources.optJSONArray("items");
                // The left column gets the jump's baseUrl as well as the response URL.
                view.setColumnData(items, targetColumn, state.response.getURL(), baseUrl);
            }
        }
    }

    private void changeBookmarkUrl(CacheResponse response) {
        // HTML pages post no bookmark change; otherwise the response URL and metadata are posted.
        if (isHtml) return;
        JSONObject metadata = response.getMetadata();
        NotificationCenter.postNotification("bookmark.change_url", "bookmark_url", response.getURL(), "meta", metadata);
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        // Saving here gives onUseCachedView a state to restore when the cached view is reused.
        if (view != null)
            view.saveState();
    }
}
