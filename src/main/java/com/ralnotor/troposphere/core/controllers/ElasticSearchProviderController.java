/*
 * Runs full-text search against an Elasticsearch HTTP endpoint and shows the results in an
 * ElasticSearchView. The constructor registers it with SearchManager as the "elastic" provider.
 * handleResources downloads two query templates plus the view images, and resourcesDownloaded
 * marks it initialized and builds the view. startSearch attaches the view to a host container and
 * edit field; textChanged sends autosuggest queries; search sends one multi-search request
 * covering every configured section; tapping a "show more" row asks for the next page of one
 * section. All three query kinds share searchRequest, so starting one cancels whichever request is
 * still running.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.fulltextsearchprovider.ElasticSearchView;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.SearchManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import java.util.ArrayList;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController
public class ElasticSearchProviderController extends BaseController<ElasticSearchView> implements
        SearchManager.SearchProvider,
        AdapterView.OnItemClickListener {

    /**
     * Key under which SearchManager finds this provider.
     */
    private static final String PROVIDER_TYPE = "elastic";

    private ViewGroup container;
    private String searchUrl;
    private EditText editText;
    /**
     * Value handed in by the caller of startSearch and passed into every query template as
     * "context".
     */
    private Object context;
    /**
     * The single in-flight query; each new query cancels it first, so a late reply cannot replace
     * newer results.
     */
    private CacheRequest searchRequest;
    private String lastSearch;
    /**
     * True once the templates and images are downloaded; it keeps handleResources from queuing
     * them again until invalidateViewCaches clears it.
     */
    private boolean initialized;
    /**
     * Set by startSearch so the next textChanged call is skipped once and only clears this flag.
     */
    private boolean mSkipSearch;

    public ElasticSearchProviderController(NavigationManager manager) {
        super(manager);

        SearchManager.getInstance().setProvider(PROVIDER_TYPE, this);
    }

    @Override
    protected void init() {
        searchUrl = Config.getString(getAddress("search_url"));
    }

    @Override
    protected void createView() {
        // With no container yet, the view is created detached; startSearch adds it later.
        view = new ElasticSearchView(this);
        if (container != null) {
            container.addView(view);
            view.setEditText(editText);
        }
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        super.handleJump(response);
        // Runs on every jump, but handleResources returns at once after the first complete
        // download.
        handleResources();
        return false;
    }

    /**
     * Requests the next page of one section. The "from" offset is the number of items already
     * shown (10 shown gives from 10), and the reply is appended through view.showMoreItems.
     */
    private void showMore(final ArrayList<ClinadMenuSearchModel.ClinadMenuSearchItem> items, final String sectionName, final ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem more) {
        if (searchRequest != null) {
            searchRequest.cancel();
        }
        view.showIndicator();

        int from = items.size();
        String template = (String) getAsyncState("search_query_template").value;
        // Newlines are stripped before rendering, the same way search prepares its template.
        template = template.replace("\n","");
        String body = renderTemplate(template, new JSONObject("search_string", lastSearch, "from", from, "section_name", sectionName, "context", context));

        final String url = searchUrl + "/_search";
        searchRequest = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                view.showMoreItems(response.getJSONResources(), items, more);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                view.showError(Controller.getErrorTitle(response.getStatusCode()));
            }
        }, body.getBytes());
        WebCache.getInstance().get(searchRequest);
    }

    @Override
    public void textChanged(final String s) {
        if (view != null && !mSkipSearch) {
            view.clearSearchResults();
            if (searchRequest != null) {
                searchRequest.cancel();
            }

            // Terms shorter than two characters send no request and just clear the view: "a"
            // clears, "ab" queries.
            if (s.length() < 2) {
                view.clear();
                return;
            }

            String template = (String) getAsyncState("autosuggest_query_template").value;
            // The term is lower-cased and JSON-escaped before it goes into the autosuggest
            // template.
            String body = renderTemplate(template, new JSONObject("search_string", JSONObject.escape(s.toLowerCase()), "context", context));

            final String url = searchUrl + "/_suggest";
            searchRequest = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
                @Override
                public void requestFinished(CacheResponse response) {
                    view.showAutoSuggest(response.getJSONResources());
                }

                @Override
                public void requestFailed(CacheResponse response) {
                    view.showError(Controller.getErrorTitle(response.getStatusCode()));
                }
            }, body.getBytes());
            WebCache.getInstance().get(searchRequest);
        } else {
            // Reached when there is no view or the skip flag is set; clearing the flag here means
            // only one call is ever skipped.
            mSkipSearch = false;
        }
    }

    @Override
    public void handleResources() {
        // After one full download, later jumps do nothing until invalidateViewCaches resets the
        // flag.
        if (initialized) return;
        // Calls the base cancel directly, since this class's own override is empty.
        super.cancelDownloadingResources();
        addAsynchronousRequest(Config.getURL(getAddress("search_query_template_url")), "search_query_template");
        addAsynchronousRequest(Config.getURL(getAddress("autosuggest_query_template_url")), "autosuggest_query_template");

        // Each put queues an image only when config gives a URL for that path; missing paths are
        // skipped without error.
        put("title_icon", "subviews.search_result.result_item.title_icon");
        put("search_field_background", "subviews.search_bar.background_image");
        put("autosuggest_background", "subviews.auto_suggest.item.background.image");
        put("autosuggest_background_selected", "subviews.auto_suggest.item.background.highlight_image");
        put("divider", "subviews.divider.image");
        put("search_item_background", "subviews.search_result.result_item.background.image");
        put("search_background", "subviews.search_result.background_image");
        put("search_item_selected", "subviews.search_result.result_item.background.highlight_image");
        put("header_background", "subviews.search_result.header_item.background.image");
        put("search_item_icon", "subviews.search_result.result_item.icon.loading_image");
        JSONArray searchSections = Config.getArray(getAddress("search_sections"));
        if (searchSections != null) {
            for (Object o : searchSections) {
                // One header icon per configured section, keyed "icon_" followed by the section
                // name.
                put("icon_" + o, "subviews.search_result.header_item.icon.images." + o);
            }
        }
        put("background", "subviews.sections.background_image");
        put("divider", "subviews.sections.divider.image");
        put("last_divider", "subviews.sections.divider.last_image");
        put("search_bg_list_highlight", "subviews.search_result.result_item.background.highlight_image");
        put("search_bg_list", "subviews.search_result.result_item.background.image");
        put("show_more_background","subviews.show_more.background.image");

        downloadAdditionalResources();
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();

        initialized = true;
        createView();
    }

    /**
     * Turns a path under this controller's config address into a resource URL and queues it under
     * key; a null URL queues nothing.
     */
    private void put(String key, String path) {
        String url = Utils.getAlternativeResourceUrl(Config.opt(getAddress(path)));
        if (url == null) return;
        addAsynchronousRequest(url, key);
    }

    /**
     * Builds a newline-delimited multi-search body: for each configured section, an empty header
     * line "{}" and then the rendered template, all with from 0. For example, sections "news" and
     * "video" give four lines and two queries, and showSearchItems gets the sections array so it
     * can match the replies to them.
     */
    @Override
    public synchronized void search(String searchString) {
        if (searchRequest != null) {
            searchRequest.cancel();
        }
        view.showIndicator();
        view.clear();
        NotificationCenter.postNotification("search.start", "term", searchString);

        final JSONArray sections = Config.getArray(getAddress("search_sections"));

        String template = (String) getAsyncState("search_query_template").value;
        StringBuilder body = new StringBuilder();
        // Kept, JSON-escaped for the templates, so showMore can repeat this query for later pages.
        lastSearch = JSONObject.escape(searchString);

        final JSONObject args = new JSONObject("search_string", lastSearch, "from", 0, "context", context);

        // Every query must fit on one line of the multi-search body, because newlines separate its
        // entries.
        template = template.replace("\n","");
        for (Object o : sections) {
            // The same args object is reused for every section; only section_name changes on each
            // pass.
            args.put("section_name", o);
            body.append("{}\n").append(renderTemplate(template, args)).append('\n');
        }

        final String url = searchUrl + "/_msearch";
        searchRequest = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                view.showSearchItems(response.getJSONResources(), sections);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                view.showError(Controller.getErrorTitle(response.getStatusCode()));
            }
        }, body.toString().getBytes());
        WebCache.getInstance().get(searchRequest);
    }

    /**
     * Empty so that cancel calls from outside do not stop the template and image downloads; this
     * class cancels through super where it needs to.
     */
    @Override
    public synchronized void cancelDownloadingResources() {
    }

    /**
     * Attaches the view to a new host. An existing view is removed from its old parent first,
     * because an Android view can have only one parent.
     */
    @Override
    public void startSearch(ViewGroup container, Object context, EditText editText) {
        this.context = context;
        this.editText = editText;
        this.container = container;
        mSkipSearch = true;
        if (view == null) {
            createView();
        } else {
            LayoutManager.clearParentView(view);
            view.setEditText(editText);
            this.container.addView(view);
        }
    }

    @Override
    public void endSearch() {
        // Detaches the view but keeps it and its downloaded resources for the next startSearch.
        LayoutManager.clearParentView(view);
        this.container = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        // The position indexes the view's search model: item rows open their URL, and "show more"
        // rows load the next page of their section.
        ClinadMenuSearchModel.ClinadMenuSearchItem item = (ClinadMenuSearchModel.ClinadMenuSearchItem) view.searchModel.getItem(position);
        if (item.isItemView()) {
            if (item instanceof ClinadMenuSearchModel.ClinadMenuSearchResultItem) {
                // Only result items post a selection notification with their label, but any item
                // row still opens its URL.
                NotificationCenter.postNotification("search.select_item", "title", ((ClinadMenuSearchModel.ClinadMenuSearchResultItem) item).getLabel(), "url", item.getUrl());
            }
            processUrl(item.getUrl());
        } else if (item.isMoreView()) {
            ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem moreItem = (ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem) item;
            showMore(moreItem.getItemList(), moreItem.getSectionName(), moreItem);
        }
    }

    /*
     * Invalidates local caches holding drawables and views causing them to be downloaded and
     * recreated on the next jump to screen or to app resume
     */
    @Override
    public void invalidateViewCaches() {
        // Once the view and flag are cleared, handleResources downloads everything again, and
        // resourcesDownloaded then builds a fresh view.
        LayoutManager.clearParentView(view);
        view = null;

        initialized = false;
        handleResources();
    }

    @Override
    public int getImeOptions() {
        // Makes the keyboard show a search action key for the edit field.
        return EditorInfo.IME_ACTION_SEARCH;
    }

}
