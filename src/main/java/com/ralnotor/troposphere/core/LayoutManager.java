package com.ralnotor.troposphere.core;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

/**
 * The activity's layers: pages in the main frame below the action bar, with views docked above and
 * below them and a search-bar slot; the modal layer over everything, with its own docks; an
 * overlay; the navigation drawer.
 */
public class LayoutManager {
    public enum OVERLAY_POSITION { BELOW_NAVBAR, FULL_SCREEN }

    public enum DOCKABLE_POSITION { TOP, BOTTOM }

    private final TroposphereActivity activity;
    private final NavigationManager navigationManager;

    LayoutManager(TroposphereActivity activity, NavigationManager navigationManager) {
        this.activity = activity;
        this.navigationManager = navigationManager;
    }

    public static void clearParentView(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static boolean isTransitionModal(JSONObject state) {
        return state != null && Boolean.TRUE.equals(state.searchBoolean("transition.modal"));
    }

    public View findViewById(int id) {
        return activity.findViewById(id);
    }

    public ViewGroup getMainFrame() {
        return activity.findViewById(R.id.main_frame);
    }

    public View getMainContainer() {
        return activity.findViewById(R.id.main_container);
    }

    ViewGroup getContentFrame() {
        return activity.findViewById(R.id.content);
    }

    public ViewGroup getOverlayLayout() {
        return activity.findViewById(R.id.overlay);
    }

    public NavigationView getNavigationView() {
        return activity.findViewById(R.id.navigation);
    }

    /** Puts view in the page frame, or in the modal layer, which it opens; the drawer closes. */
    void showPage(View view, boolean modal) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        ViewGroup frame = activity.findViewById(modal ? R.id.modal_content : R.id.content);
        if (view.getParent() == frame) return;
        frame.removeAllViews();
        clearParentView(view);
        frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (modal) activity.findViewById(R.id.modal).setVisibility(View.VISIBLE);
    }

    void showIndicator(boolean show) {
        activity.findViewById(R.id.page_indicator).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Shows view over the pages, below the action bar by offsetPx, or over the modal layer too. */
    public void setOverlay(View view, OVERLAY_POSITION position, boolean overModal, int offsetPx) {
        ViewGroup overlay = getOverlayLayout();
        overlay.removeAllViews();
        if (view == null) return;
        clearParentView(view);
        // The overlay itself starts offsetPx down, so its views' y = 0 is just below the bar.
        ((ViewGroup.MarginLayoutParams) overlay.getLayoutParams()).topMargin = position == OVERLAY_POSITION.BELOW_NAVBAR ? offsetPx : 0;
        overlay.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (overModal) overlay.bringToFront();
        else activity.findViewById(R.id.modal).bringToFront();
    }

    public void clearOverlay() {
        getOverlayLayout().removeAllViews();
    }

    /** The colour behind page transitions, from config "transition_color" (white by default). */
    public int getTransitionColor() {
        return Utils.string2color(Config.opt("transition_color", "#ffffffff"));
    }

    public void setModalBackgroundColor(int color) {
        activity.findViewById(R.id.modal).setBackgroundColor(color);
    }

    public boolean isModalMode() {
        return activity.findViewById(R.id.modal).getVisibility() == View.VISIBLE;
    }

    /** Closes the modal layer and its pages. */
    public void clearModal() {
        View modal = activity.findViewById(R.id.modal);
        hideModalKeyboard();
        modal.setVisibility(View.GONE);
        modal.setBackgroundColor(Color.WHITE);
        ((ViewGroup) activity.findViewById(R.id.modal_content)).removeAllViews();
        ((ViewGroup) activity.findViewById(R.id.modal_dock_top)).removeAllViews();
        ((ViewGroup) activity.findViewById(R.id.modal_dock_bottom)).removeAllViews();
        navigationManager.onModalCleared();
    }

    public void hideModalKeyboard() {
        InputMethodManager ime = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        ime.hideSoftInputFromWindow(activity.findViewById(R.id.modal).getWindowToken(), 0);
    }

    private ViewGroup dock(DOCKABLE_POSITION position, boolean modal) {
        int id = position == DOCKABLE_POSITION.TOP ? (modal ? R.id.modal_dock_top : R.id.dock_top)
                : (modal ? R.id.modal_dock_bottom : R.id.dock_bottom);
        return activity.findViewById(id);
    }

    public View getDockableView(DOCKABLE_POSITION position, boolean modal) {
        ViewGroup dock = dock(position, modal);
        return dock.getChildCount() == 0 ? null : dock.getChildAt(0);
    }

    /** Docks view at position, in place of what was there; the other position is cleared. */
    public void setDockableView(View view, DOCKABLE_POSITION position, boolean modal) {
        for (DOCKABLE_POSITION p : DOCKABLE_POSITION.values()) dock(p, modal).removeAllViews();
        clearParentView(view);
        dock(position, modal).addView(view);
    }

    public void clearDockableViews() {
        for (boolean modal : new boolean[]{false, true}) {
            for (DOCKABLE_POSITION p : DOCKABLE_POSITION.values()) dock(p, modal).removeAllViews();
        }
    }

    public void showHudMessage(String title, String text) {
        String message = TextUtils.isEmpty(title) ? text : TextUtils.isEmpty(text) ? title : title + "\n" + text;
        if (!TextUtils.isEmpty(message)) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /** Shows view in the slot between the action bar and the page; null empties it. */
    public void setSearchBar(View view) {
        ViewGroup slot = activity.findViewById(R.id.search_bar);
        slot.removeAllViews();
        if (view != null) {
            clearParentView(view);
            slot.addView(view);
        }
    }

    public void setSoftInputMode(int mode) {
        activity.getWindow().setSoftInputMode(mode);
    }
}
