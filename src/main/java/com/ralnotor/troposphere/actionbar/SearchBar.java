package com.ralnotor.troposphere.actionbar;

import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.ralnotor.troposphere.core.controllers.ActionBarController;
import com.ralnotor.troposphere.utils.SearchManager;

/**
 * The action bar's search field (SearchBarView or TallSearchBar, as config chooses). Members only
 * one of the two overrides have defaults here.
 */
public interface SearchBar {
    ActionBarController getController();

    EditText getSearchView();

    Object getSearchContext();

    void setSearchContext(Object searchContext);

    TextWatcher getTextListener();

    void setTextListener(TextWatcher textListener);

    void setHint(CharSequence hint);

    void expand(boolean animate, boolean requestFocus);

    void collapse(boolean animate);

    void updateClearButtonVisibility();

    void clear();

    /** Shows the provider's results under the bar. */
    void show(SearchManager.SearchProvider searchProvider);

    boolean hasFocus();

    default void show() {
        expand(false, false);
    }

    /** The provider's results go; back presses return to the pages. */
    default void endSearch(SearchManager.SearchProvider searchProvider) {
        if (searchProvider != null) searchProvider.endSearch();
        getController().manager.getLayoutManager().clearOverlay();
        getController().getActivity().setBackHandler(getController().manager);
        onSearchEnded();
    }

    /** True when back was taken for the bar itself. */
    default boolean onBackPressed() {
        return false;
    }

    default void setIcon(Drawable icon) {
        setSearchIcon(icon);
    }

    default boolean usesIcon() {
        return true;
    }

    default void setBg(Drawable bg) {
    }

    default void setSearchIcon(Drawable icon) {
    }

    default void setLogoIcon(Drawable icon) {
    }

    default void setSearchMode(String mode) {
    }

    default void onSearchEnded() {
    }

    /** How the activity's window makes room for the keyboard. */
    default void setSoftInputMode(int mode) {
        getController().manager.getLayoutManager().setSoftInputMode(mode);
    }
}
