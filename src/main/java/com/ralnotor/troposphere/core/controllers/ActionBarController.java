package com.ralnotor.troposphere.core.controllers;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.actionbar.SearchBar;
import com.ralnotor.troposphere.actionbar.SearchBarView;
import com.ralnotor.troposphere.actionbar.TallSearchBar;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.SearchManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

/**
 * The action bar (the activity's Toolbar): the page's title, the back arrow when there is history
 * and the drawer toggle when there is none; and the search bar of the style config
 * "search_bar.style" names (wide or tall; system property search.style overrides it), giving what
 * is typed to the search provider of type "search_bar.provider".
 */
@TroposphereController
public class ActionBarController extends BaseController<Toolbar> implements BackHandler {
    public boolean forceFocusOnSearch;
    private SearchBar searchBar;
    private SearchManager.SearchProvider searchProvider;
    private boolean searching;

    public ActionBarController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() {
        view = getActivity().findViewById(R.id.toolbar);
        view.setTitle(Config.getString("name"));
        view.setNavigationOnClickListener(v -> {
            if (manager.canGoBack()) {
                getActivity().onBackPressed();
            } else {
                ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).openDrawer(manager.getLayoutManager().getNavigationView());
            }
        });
        String type = Config.opt(getAddress("search_bar.provider"));
        searchProvider = type == null ? null : SearchManager.getInstance().getProvider(type);
        if (searchProvider != null) initSearch();
    }

    /** The search field gets focus to search, loses it to end; the search key runs the search. */
    private void initSearch() {
        String style = System.getProperty("search.style", Config.opt(getAddress("search_bar.style"), "wide"));
        searchBar = "tall".equals(style) ? new TallSearchBar(this) : new SearchBarView(this);
        if (searchBar instanceof TallSearchBar) {
            // The tall bar lies over the top of the pages: they start below it.
            ((ViewGroup.MarginLayoutParams) manager.getLayoutManager().getMainContainer().getLayoutParams()).topMargin =
                    getResources().getDimensionPixelSize(R.dimen.tall_search_bar_height);
        }
        searchBar.setHint(Config.opt(getAddress("search_bar.hint"), getString(R.string.search)));
        final EditText field = searchBar.getSearchView();
        field.setImeOptions(searchProvider.getImeOptions());
        searchBar.setTextListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchBar.updateClearButtonVisibility();
                if (searching) searchProvider.textChanged(s.toString());
            }
        });
        field.addTextChangedListener(searchBar.getTextListener());
        field.setOnFocusChangeListener((v, focused) -> {
            if (focused && !searching) {
                searching = true;
                searchBar.show(searchProvider);
            } else if (!focused && searching) {
                // Posted: focus is lost while the bar is being taken apart.
                post(() -> {
                    if (!field.hasFocus()) endSearch();
                });
            }
        });
        field.setOnEditorActionListener((v, actionId, event) -> {
            if (!searching) return false;
            searchProvider.search(v.getText().toString());
            SearchBarView.hideInputMethod(v);
            return true;
        });
        if (searchBar instanceof SearchBarView) {
            // The search icon at the action bar's end opens the bar.
            ImageView icon = new ImageView(this);
            icon.setImageResource(R.drawable.ic_search_24dp);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            icon.setContentDescription(getString(R.string.search));
            icon.setOnClickListener(v -> searchBar.expand(true, true));
            view.addView(icon, new Toolbar.LayoutParams(Utils.dp2px(48), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        }
    }

    private void endSearch() {
        if (!searching) return;
        searching = false;
        searchBar.collapse(true);
        searchBar.endSearch(searchProvider);
    }

    public Drawable getBackArrow() {
        return ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_24dp);
    }

    public AppBarLayout getAppBarLayout() {
        return (AppBarLayout) view.getParent();
    }

    /** Pages of the main layer set the title (metadata action_bar.title, or title) and the arrow. */
    @Override
    public boolean handleJump(CacheResponse response) {
        if (LayoutManager.isTransitionModal(response.getState())) return false;
        endSearch();
        JSONObject meta = response.getMetadata();
        String title = meta.searchString("action_bar.title");
        if (title == null) title = meta.optString("title", null);
        setTitle(title);
        if (manager.canGoBack()) {
            view.setNavigationIcon(getBackArrow());
            view.setNavigationContentDescription("Back");
        } else {
            view.setNavigationIcon(R.drawable.ic_menu_24dp);
            view.setNavigationContentDescription("Open navigation");
        }
        return false;
    }

    @NotificationMethod("nav_bar.set_title")
    public void onSetTitle(NotificationCenter.AppMessage message) {
        setTitle(message.getExtra().optString("title", null));
    }

    private void setTitle(String title) {
        view.setTitle(TextUtils.isEmpty(title) ? Config.getString("name") : title);
    }

    /** While searching, back ends the search (or is the tall bar's own); else it goes back. */
    @Override
    public void backPressed() {
        if (!searching) manager.backPressed();
        else if (!searchBar.onBackPressed()) endSearch();
    }
}
