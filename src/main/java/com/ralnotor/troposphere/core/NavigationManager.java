package com.ralnotor.troposphere.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdViewWrapper;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import org.jsonmap.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens URLs: a page is fetched and shown by the controller registered for its content type,
 * action:// URLs go to the named controller's handleAction, other schemes to the apps that open
 * them. Keeps the history of the main and the modal layer, and hands every jump and its metadata
 * to the app-wide controllers.
 */
public class NavigationManager implements BackHandler {
    /** Receives the answer to an action. */
    public interface ActionRequestListener {
        /**
         * Called once with the outcome, including for unknown modules, which get a not-found
         * response.
         */
        void onActionResponse(CacheResponse response);
    }

    /**
     * Pairs a response with the controller that displayed it, so back navigation can show it again
     * without fetching it.
     */
    private static final class Entry {
        final CacheResponse response;
        final BaseController<?> controller;

        Entry(CacheResponse response, BaseController<?> controller) {
            this.response = response;
            this.controller = controller;
        }
    }

    private final TroposphereActivity activity;
    private final LayoutManager layoutManager;
    /**
     * Insertion-ordered, so init and invalidateViewCaches reach controllers in config order.
     */
    private final Map<String, Controller> controllers = new LinkedHashMap<>();
    /**
     * Keyed by content type; if two controllers list the same type, the one created later wins.
     */
    private final Map<String, BaseController<?>> pageControllers = new HashMap<>();
    /**
     * BaseControllers that declare no content type; they receive every jump and all metadata
     * instead of showing pages.
     */
    private final List<BaseController<?>> services = new ArrayList<>();
    private final ArrayList<Entry> history = new ArrayList<>();
    private final ArrayList<Entry> modalHistory = new ArrayList<>();
    private AdHandler<AdViewWrapper<?>> adHandler;
    /**
     * The page fetch in flight, if any; a new jump cancels it so that only the latest request
     * shows.
     */
    private CacheRequest pageRequest;
    /**
     * Counts shown pages and becomes the transition "layer" of the next one.
     */
    private int jumps;

    public NavigationManager(TroposphereActivity activity) {
        this.activity = activity;
        this.layoutManager = new LayoutManager(activity, this);
        // Registers with the shared cache singleton, so the last manager created is the one it
        // holds.
        WebCache.getInstance().setNavigationManager(this);
    }

    public TroposphereActivity getActivity() {
        return activity;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public AdHandler<AdViewWrapper<?>> getAdHandler() {
        return adHandler;
    }

    public void setAdHandler(AdHandler<AdViewWrapper<?>> adHandler) {
        this.adHandler = adHandler;
    }

    public Controller getController(String name) {
        return controllers.get(name);
    }

    /** Creates, sets up and starts the controllers the config lists under "controllers". */
    public void createControllers() {
        JSONObject list = Config.getJSONObject("controllers");
        if (list == null) return;
        // First pass: every controller is built and set up before any init runs, so an init can
        // look up the others by name.
        for (String name : list.keySet()) {
            try {
                Class<?> type = Class.forName(list.getJSONObject(name).getString("class"));
                // The class needs a public constructor taking a NavigationManager, since
                // getConstructor finds only public ones.
                Controller controller = (Controller) type.getConstructor(NavigationManager.class).newInstance(this);
                controller.setUp(name);
                NotificationCenter.bind(controller);
                controllers.put(name, controller);
                TroposphereController a = controller.annotation();
                boolean page = false;
                // An annotated controller that is not a BaseController goes into neither map; a
                // BaseController without the annotation becomes a service.
                if (a != null && controller instanceof BaseController) {
                    List<String> types = new ArrayList<>(java.util.Arrays.asList(a.mimeTypes()));
                    if (!a.mimeType().isEmpty()) types.add(a.mimeType());
                    for (String t : types) pageControllers.put(t, (BaseController<?>) controller);
                    page = !types.isEmpty();
                }
                if (!page && controller instanceof BaseController) services.add((BaseController<?>) controller);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create controller " + name, e);
            }
        }
        for (Controller controller : controllers.values()) {
            try {
                controller.init();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot start controller " + controller.getName(), e);
            }
        }
    }

    public boolean canGoBack() {
        // The bottom page has nothing under it, so at least two entries are needed; the modal
        // stack is not counted.
        return history.size() > 1;
    }

    public void handleUrl(String url) {
        if (url == null || url.isEmpty() || url.startsWith("javascript:")) return;
        Entry current = currentEntry();
        // A URL with no colon is resolved against the current page, so "page2.html" becomes a
        // sibling of it; with no current page it stays relative and is opened externally.
        if (!url.contains(":") && current != null) url = Utils.realUrl(url, current.response.getURL());
        if (url.startsWith("action://")) {
            final String action = url;
            // Actions started by a link have no caller waiting, so the status is only logged.
            performAction(url, null, null, response ->
                    TropoLogger.log(TropoLogger.ROOT, Log.DEBUG, action + " -> " + response.getStatusCode(), null));
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            jump(url);
        } else {
            openExternally(url);
        }
    }

    private void jump(final String url) {
        NotificationCenter.postNotification("navigation.before_jump", "url", url);
        if (pageRequest != null) pageRequest.cancel();
        layoutManager.showIndicator(true);
        pageRequest = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                // The request is cleared before the page is shown, so a jump started from showing
                // cannot cancel a finished request.
                pageRequest = null;
                layoutManager.showIndicator(false);
                show(response);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                pageRequest = null;
                layoutManager.showIndicator(false);
                layoutManager.showHudMessage(Controller.getErrorTitle(response.getStatusCode()), url);
            }
        });
        pageRequest.setTag(TroposphereActivity.class.getSimpleName());
        WebCache.getInstance().get(pageRequest);
    }

    private void show(CacheResponse response) {
        // A content type no controller has registered is passed on to the apps that open it.
        BaseController<?> controller = pageControllers.get(response.getContentType());
        if (controller == null) {
            openExternally(response.getURL());
            return;
        }
        boolean modal = controller.isModal();
        // For the third page shown, for example, the state is {"url": ..., "transition": {"layer":
        // 3, "modal": false}}.
        JSONObject state = new JSONObject("url", response.getURL(),
                "transition", new JSONObject("layer", ++jumps, "modal", modal));
        response.setState(state);
        Entry entry = new Entry(response, controller);
        if (modal) {
            modalHistory.add(entry);
        } else {
            // A main-layer page closes the modal layer first, which empties the modal stack, so
            // the entry that is left is the main top.
            if (!modalHistory.isEmpty()) layoutManager.clearModal();
            leave(currentEntry(), controller);
            history.add(entry);
        }
        dispatch(entry);
    }

    private void dispatch(Entry entry) {
        // Read from the stored state rather than the controller, so a redisplayed entry keeps the
        // layer it was first shown in.
        boolean modal = LayoutManager.isTransitionModal(entry.response.getState());
        if (!modal) {
            // Only main-layer pages stop service downloads, clear the search bar and claim the
            // back button; a modal page leaves them as they are.
            for (BaseController<?> service : services) service.cancelDownloadingResources();
            layoutManager.setSearchBar(null);
            activity.setBackHandler(this);
        }
        entry.controller.showPage(entry.response);
        for (BaseController<?> service : services) service.handleJump(entry.response);
        handleMetadata(entry.response.getMetadata(), entry.response.getURL());
    }

    /** The page that goes stops loading; a controller keeping its view for the cache keeps it. */
    private void leave(Entry current, BaseController<?> next) {
        // A controller that shows the next page too is not told to cancel its downloads.
        if (current != null && current.controller != next) current.controller.cancelDownloadingResources();
    }

    public void handleMetadata(JSONObject metadata, String url) {
        for (BaseController<?> service : services) service.handleMetadata(metadata, url);
    }

    private Entry currentEntry() {
        // The modal top is the current page whenever a modal page is open.
        if (!modalHistory.isEmpty()) return modalHistory.get(modalHistory.size() - 1);
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    @Override
    public void backPressed() {
        // Closing the last modal page closes the whole layer; clearModal ends in onModalCleared,
        // which empties the modal stack.
        if (modalHistory.size() == 1) {
            layoutManager.clearModal();
        } else if (!modalHistory.isEmpty()) {
            Entry gone = modalHistory.remove(modalHistory.size() - 1);
            // Once the top is removed, currentEntry gives the page under it, which is shown again
            // from its stored response without fetching.
            leave(gone, currentEntry().controller);
            redisplay(currentEntry());
        } else if (history.size() > 1) {
            Entry gone = history.remove(history.size() - 1);
            leave(gone, currentEntry().controller);
            redisplay(currentEntry());
        } else {
            // With one main page left and no modal page, back leaves the activity.
            activity.finish();
        }
    }

    private void redisplay(Entry entry) {
        NotificationCenter.postNotification("navigation.before_jump", "url", entry.response.getURL());
        // The stored response goes back through processing and dispatch with the state it got when
        // first shown.
        entry.response.setData(entry.response.getData());
        Utils.processResponse(entry.response, null, entry.response.getContentType());
        dispatch(entry);
    }

    /**
     * Called when the modal layer is closed: its pages go, the page below gets its metadata (its
     * ads) back and app.hide_modal is posted.
     */
    void onModalCleared() {
        // Runs before the empty check, so closing a modal layer with no pages in it posts nothing.
        for (Entry entry : modalHistory) entry.controller.cancelDownloadingResources();
        if (modalHistory.isEmpty()) return;
        modalHistory.clear();
        Entry page = currentEntry();
        if (page != null) handleMetadata(page.response.getMetadata(), page.response.getURL());
        NotificationCenter.postNotification("app.hide_modal");
    }

    /**
     * Runs action://module/action?k=v: the query (and a JSON body) become the params; values in
     * [..] or {..}, true and false are read as JSON.
     */
    public void performAction(String url, byte[] body, Object tag, ActionRequestListener listener) {
        Uri uri = Uri.parse(url);
        String module = uri.getHost();
        // Only the first path segment names the action, so further segments are ignored.
        String action = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        JSONObject params = new JSONObject();
        for (String name : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(name);
            // Wrapping the value as {"v": value} lets the JSON parser read it; for example
            // "?force=true&ids=[1,2]&q=abc" gives a boolean, an array and the string "abc". Only
            // the exact words true and false match.
            params.put(name, value != null && (value.startsWith("[") || value.startsWith("{") || value.matches("true|false"))
                    ? new JSONObject("{\"v\":" + value + "}").get("v") : value);
        }
        // A non-empty body must be a JSON object, read as UTF-8, and its keys are merged into the
        // query params.
        if (body != null && body.length > 0) params.putAll(new JSONObject(new String(body, StandardCharsets.UTF_8)));
        if ("layoutmanager".equals(module) && "cancel_modal".equals(action)) {
            // Outside the modal layer (Done on the poll's bar) the page is left as back leaves it.
            if (modalHistory.isEmpty()) backPressed();
            else layoutManager.clearModal();
            Utils.notifyAsyncListener(listener, CacheResponse.OK);
        } else if ("navigationmanager".equals(module) && "invalidate_view_caches".equals(action)) {
            // These two built-in actions are checked before the controller lookup, so a controller
            // with either module name never receives them.
            for (Controller controller : controllers.values()) controller.invalidateViewCaches();
            Utils.notifyAsyncListener(listener, CacheResponse.OK);
        } else if (module != null && controllers.containsKey(module)) {
            controllers.get(module).handleAction(action, params, tag, listener);
        } else {
            // A URL with no host gives a null module and the not-found name "null/<action>".
            Utils.notifyAsyncListener(listener, CacheResponse.notFoundResponse(module + "/" + action));
        }
    }

    private void openExternally(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // With no app to open the URL, the message uses the 404 title, "Not found".
            layoutManager.showHudMessage(Controller.getErrorTitle(404), url);
        }
    }
}
