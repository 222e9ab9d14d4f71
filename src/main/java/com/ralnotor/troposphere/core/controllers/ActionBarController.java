package com.ralnotor.troposphere.core.controllers;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

/**
 * The action bar (the activity's Toolbar): the page's title, the back arrow when there is history
 * and the drawer toggle when there is none.
 */
@TroposphereController
public class ActionBarController extends BaseController<Toolbar> implements BackHandler {
    public boolean forceFocusOnSearch;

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

    @Override
    public void backPressed() {
        manager.backPressed();
    }
}
