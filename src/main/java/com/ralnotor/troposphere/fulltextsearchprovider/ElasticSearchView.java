package com.ralnotor.troposphere.fulltextsearchprovider;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.controllers.ElasticSearchProviderController;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchItem;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchResultItem;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem;
import com.ralnotor.troposphere.views.IndicatorContainer;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * The search menu under the search field: suggestions for what is typed, the hits of a search
 * under a header per section with a "show more" row where a section has more, or an error.
 */
public class ElasticSearchView extends IndicatorContainer {
    public final ClinadMenuSearchModel searchModel;
    private EditText editText;
    private ClinadMenuSearchItem error;

    public ElasticSearchView(ElasticSearchProviderController controller) {
        super(controller);
        searchModel = new ClinadMenuSearchModel(controller);
        ListView list = new ListView(controller);
        list.setAdapter(searchModel);
        list.setOnItemClickListener(controller);
        Drawable divider = controller.getDrawable("divider");
        if (divider != null) list.setDivider(divider);
        // Scrolling the menu puts the keyboard away.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                if (state == SCROLL_STATE_TOUCH_SCROLL && editText != null) {
                    ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
        Drawable background = controller.getDrawable("search_background");
        if (background != null) setBackground(background);
        else setBackgroundColor(Color.WHITE);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    /** The suggestions of a _suggest answer: each option of each suggester, opening its hit. */
    public void showAutoSuggest(JSONObject response) {
        hideIndicator();
        ArrayList<ClinadMenuSearchItem> rows = new ArrayList<>();
        for (Map.Entry<String, Object> suggester : response.entrySet()) {
            if (!(suggester.getValue() instanceof JSONArray)) continue;
            for (Object entry : (JSONArray) suggester.getValue()) {
                JSONArray options = ((JSONObject) entry).optJSONArray("options");
                for (Object o : options == null ? new JSONArray() : options) {
                    JSONObject option = (JSONObject) o;
                    rows.add(new ClinadMenuSearchItem(option.optString("text"), option.searchString("_source.url")));
                }
            }
        }
        searchModel.setItems(rows);
    }

    /** The answer of a _msearch, one response per section in order. */
    public void showSearchItems(JSONObject results, JSONArray sections) {
        hideIndicator();
        JSONArray responses = results.optJSONArray("responses");
        ArrayList<ClinadMenuSearchItem> rows = new ArrayList<>();
        for (int i = 0; responses != null && i < responses.size() && i < sections.size(); i++) {
            JSONObject response = (JSONObject) responses.get(i);
            String section = String.valueOf(sections.get(i));
            ArrayList<ClinadMenuSearchItem> hits = hits(response);
            if (hits.isEmpty()) continue;
            rows.add(new ClinadMenuSearchItem(section, null));
            rows.addAll(hits);
            int total = total(response);
            if (total > hits.size()) rows.add(new ClinadMenuSearchShowMoreItem(getContext().getString(R.string.search_show_more), section, hits, total));
        }
        if (rows.isEmpty()) rows.add(new ClinadMenuSearchItem(getContext().getString(R.string.search_no_results), null));
        searchModel.setItems(rows);
    }

    /** The next page of a section, put after the hits shown; the more row goes once all are. */
    public void showMoreItems(JSONObject results, ArrayList<ClinadMenuSearchItem> items, ClinadMenuSearchShowMoreItem more) {
        hideIndicator();
        ArrayList<ClinadMenuSearchItem> hits = hits(results);
        int at = searchModel.indexOf(more);
        if (at < 0) return;
        searchModel.addAll(at, hits);
        items.addAll(hits);
        if (hits.isEmpty() || items.size() >= more.getTotal()) searchModel.remove(more);
    }

    /** Shows title as the menu's first row, in place of an earlier error. */
    public void showError(String title) {
        hideIndicator();
        if (error != null) searchModel.remove(error);
        error = new ClinadMenuSearchItem(title, null);
        searchModel.add(0, error);
    }

    /** Takes the hits off the menu, and the indicator of a search that a new text ends. */
    public void clearSearchResults() {
        hideIndicator();
        searchModel.removeResults();
    }

    public void clear() {
        searchModel.setItems(new ArrayList<ClinadMenuSearchItem>());
    }

    private static ArrayList<ClinadMenuSearchItem> hits(JSONObject response) {
        ArrayList<ClinadMenuSearchItem> items = new ArrayList<>();
        JSONArray hits = response.searchJSONArray("hits.hits");
        for (Object o : hits == null ? new JSONArray() : hits) {
            JSONObject hit = (JSONObject) o;
            items.add(new ClinadMenuSearchResultItem(hit.searchString("_source.title"), hit.searchString("_source.url")));
        }
        return items;
    }

    /** hits.total as Elasticsearch 7 gives it: {"value": n, "relation": "eq"}. */
    private static int total(JSONObject response) {
        return response.searchInt("hits.total.value", 0);
    }
}
