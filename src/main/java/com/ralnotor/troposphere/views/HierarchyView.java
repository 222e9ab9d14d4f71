/*
 * The constructor stacks two hidden headers over a row of two Columns. setIsTwoLevel clears both,
 * and setColumnData fills one and marks an item. Each Column's adapter draws the item labels and
 * sends taps to tapped, which either selects a left item and asks the controller for its target in
 * the right column, or opens the target. The selection and each list's scroll are read from the
 * jump state by setHistoryState, written back by saveState and applied again by restoreState.
 * layoutColumns decides which columns show after every clear or show.
 */
package com.ralnotor.troposphere.views;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.troposphere.core.controllers.HierarchyController;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * A hierarchy page: its titles over one column of items, or two on tablets (the right one shows
 * the selected item's page or rendered HTML). A tap on an item opens its target_url through the
 * controller; in a two-level left column it selects the item and loads its target on the right.
 */
public class HierarchyView extends IndicatorContainer {
    public enum ColumnType { LEFT, RIGHT }

    /**
     * Background of the marked row; every other row is transparent.
     */
    private static final int MARKED = 0xFFD6E4F0;

    private final HierarchyController controller;
    private final TextView contentTitle;
    private final TextView title;
    private final Column left;
    private final Column right;
    private boolean twoLevel;
    /**
     * Index of the selected left item. It is kept in the jump state and marks the left column of a
     * two-level page.
     */
    private int selected;
    private JSONObject state;

    public HierarchyView(HierarchyController controller) {
        super(controller);
        this.controller = controller;
        LinearLayout page = new LinearLayout(controller);
        page.setOrientation(LinearLayout.VERTICAL);
        contentTitle = header(page, 16);
        title = header(page, 20);
        LinearLayout columns = new LinearLayout(controller);
        // Zero height with weight 1 lets the columns take the height left under the headers.
        page.addView(columns, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        left = new Column();
        right = new Column();
        columns.addView(left, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        // Weights 1 and 2 give the left column a third of the width and the right two thirds when
        // both show.
        columns.addView(right, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 2));
        addView(page);
    }

    private TextView header(LinearLayout page, int size) {
        TextView view = text(size);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setVisibility(GONE);
        page.addView(view);
        return view;
    }

    private TextView text(int size) {
        TextView view = new TextView(getContext());
        int pad = Utils.dp2px(16);
        view.setPadding(pad, pad, pad, pad);
        view.setTextSize(size);
        view.setTextColor(Color.BLACK);
        return view;
    }

    /** Starts a page: both columns empty, two of them when isTwoLevel. */
    public void setIsTwoLevel(boolean isTwoLevel) {
        twoLevel = isTwoLevel;
        left.clear();
        right.clear();
    }

    public void setColumnData(JSONArray items, ColumnType type, String url) {
        // Only the left column of a two-level page marks the kept selection; every other column
        // marks nothing.
        column(type).show(items, url, type == ColumnType.LEFT && twoLevel ? selected : -1);
    }

    /** Items whose targets resolve against url; the one leading to baseUrl is marked and selected. */
    public void setColumnData(JSONArray items, ColumnType type, String url, String baseUrl) {
        int mark = -1;
        for (int i = 0; items != null && i < items.size(); i++) {
            // If several items lead to baseUrl, the last one is marked.
            if (baseUrl.equals(target(items, i, url))) mark = i;
        }
        // A match in the right column is only highlighted; it does not change the selection.
        if (mark >= 0 && type == ColumnType.LEFT) selected = mark;
        column(type).show(items, url, mark);
    }

    public void loadHtml(String url, String html) {
        right.showHtml(url, html);
    }

    public int getSelectedId() {
        return selected;
    }

    public IndicatorContainer getRightView() {
        return right;
    }

    public void setTitle(String text) {
        show(title, text);
    }

    public void setContentTitle(JSONObject contentTitle) {
        show(this.contentTitle, contentTitle == null ? null : contentTitle.optString("text", null));
    }

    private static void show(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    @Override
    public void hideIndicator() {
        super.hideIndicator();
        left.hideIndicator();
        right.hideIndicator();
    }

    /** The page's jump state: the selection and the scroll of each column are read from and kept in it. */
    public void setHistoryState(JSONObject jumpState) {
        state = jumpState;
        JSONObject saved = jumpState == null ? null : jumpState.optJSONObject("hierarchy");
        // Without saved state, the first item is selected and both lists start at the top.
        selected = saved == null ? 0 : saved.optInt("selected");
        left.scroll = saved == null ? 0 : saved.optInt("left");
        right.scroll = saved == null ? 0 : saved.optInt("right");
    }

    public void saveState() {
        if (state == null) return;
        // The first visible row of each list is kept as its scroll, and restore later passes it to
        // setSelection.
        state.put("hierarchy", new JSONObject("selected", selected,
                "left", left.list.getFirstVisiblePosition(), "right", right.list.getFirstVisiblePosition()));
    }

    /** The cached view shown again: its lists go back to the selection and scroll kept for the page. */
    public void restoreState() {
        // Reading the kept state again puts the saved selection and scrolls back into the fields
        // before the lists are restored.
        setHistoryState(state);
        // The mark is set only when the left column has items, so an empty column gets no
        // highlight.
        if (twoLevel && left.items != null) left.mark = selected;
        left.restore();
        right.restore();
    }

    private Column column(ColumnType type) {
        return type == ColumnType.LEFT ? left : right;
    }

    private static String target(JSONArray items, int index, String url) {
        return Utils.getAlternativeResourceUrl(items.getJSONObject(index).get("target_url"), url);
    }

    private void tapped(Column column, int index) {
        String target = target(column.items, index, column.url);
        if (twoLevel && column == left) {
            // The left list is redrawn with the new mark, and the target is loaded into the right
            // column instead of being opened.
            selected = index;
            left.mark = index;
            left.adapter.notifyDataSetChanged();
            controller.getResource(target, ColumnType.RIGHT, true, true);
        } else {
            controller.processUrl(target);
        }
    }

    /** The right column shows when the page is two-level or has no left items (the HTML variant). */
    private void layoutColumns() {
        // For example, a one-level page with left items shows left and hides right; once the left
        // items are cleared for HTML, left is gone and right shows.
        left.setVisibility(twoLevel || left.items != null ? VISIBLE : GONE);
        right.setVisibility(twoLevel || left.items == null ? VISIBLE : GONE);
    }

    private class Column extends IndicatorContainer {
        final ListView list = new ListView(getContext());
        HtmlView html;
        JSONArray items;
        String url;
        int mark = -1;
        int scroll;

        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // A column with no items shows an empty list instead of failing.
                return items == null ? 0 : items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.getJSONObject(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused; a new row is made with 18 sp text only when none can
                // be reused.
                TextView view = convertView instanceof TextView ? (TextView) convertView : text(18);
                view.setText(items.getJSONObject(position).optString("label"));
                view.setBackgroundColor(position == mark ? MARKED : Color.TRANSPARENT);
                // The listener is set again on each bind, because a recycled row would otherwise
                // report its old position.
                view.setOnClickListener(v -> tapped(Column.this, position));
                return view;
            }
        };

        Column() {
            super(HierarchyView.this.getContext());
            list.setAdapter(adapter);
            addView(list);
        }

        void clear() {
            items = null;
            url = null;
            mark = -1;
            // Once made, the HTML view is kept and only hidden.
            if (html != null) html.setVisibility(GONE);
            adapter.notifyDataSetChanged();
            layoutColumns();
        }

        void show(JSONArray items, String url, int mark) {
            this.items = items;
            this.url = url;
            this.mark = mark;
            if (html != null) html.setVisibility(GONE);
            list.setVisibility(VISIBLE);
            restore();
            layoutColumns();
        }

        void restore() {
            adapter.notifyDataSetChanged();
            list.setSelection(scroll);
            // The scroll is used once, so later shows start at the top unless state sets it again.
            scroll = 0;
        }

        void showHtml(String baseUrl, String data) {
            // Clearing drops this column's items and mark before the HTML takes the place of the
            // list.
            clear();
            if (html == null) {
                html = new HtmlView(getContext());
                html.setHasIndicator();
                addView(html);
            }
            list.setVisibility(GONE);
            html.setVisibility(VISIBLE);
            // The indicator stays until the page finishes; the HtmlView was given setHasIndicator,
            // so it then hides its nearest IndicatorContainer, which is this column.
            showIndicator();
            html.loadDataWithBaseUrl(baseUrl, data);
        }
    }
}
