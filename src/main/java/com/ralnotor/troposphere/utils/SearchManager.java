package com.ralnotor.troposphere.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

/**
 * The search providers by type ("elastic", "novo"); the action bar's search bar asks for the one
 * its config names.
 */
public final class SearchManager {
    /** Gives results for what is typed into a search field. */
    public interface SearchProvider {
        void textChanged(String text);

        void search(String text);

        void startSearch(ViewGroup container, Object context, EditText editText);

        void endSearch();

        int getImeOptions();

        default void setBackground(View view, Drawable background) {
            Utils.setBackground(view, background);
        }
    }

    private static SearchManager instance;
    private final Map<String, SearchProvider> providers = new HashMap<>();

    private SearchManager() {
    }

    public static synchronized SearchManager getInstance() {
        if (instance == null) instance = new SearchManager();
        return instance;
    }

    /** Forgets every provider; a new app start registers its own. */
    public static synchronized void reset() {
        instance = null;
    }

    public void setProvider(String type, SearchProvider provider) {
        providers.put(type, provider);
    }

    public SearchProvider getProvider(String type) {
        return providers.get(type);
    }
}
