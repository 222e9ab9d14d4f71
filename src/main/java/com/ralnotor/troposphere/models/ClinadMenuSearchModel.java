/*
 * Feeds a list of search-menu rows, each of which is a TextView styled by its kind. The kind comes
 * from the item itself: show-more rows override isMoreView, results are their own class, and any
 * other item is a suggestion when it has a URL and a header when it has none. Rows are built with
 * the controller as context and take their backgrounds and icons from its drawables. Headers are
 * disabled, and every other row turns a tap into the list's item click. Each mutator changes the
 * backing list and then notifies the list.
 */
package com.ralnotor.troposphere.models;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the search menu: section headers and messages, suggestions, results and "show more"
 * rows. Rows that open something pass their tap on to the list's item click listener.
 */
public class ClinadMenuSearchModel extends BaseAdapter {
    /** A row: a suggestion when it has a URL, else a section header (its name) or a message. */
    public static class ClinadMenuSearchItem {
        private final String label;
        private final String url;

        public ClinadMenuSearchItem(String label, String url) {
            this.label = label;
            this.url = url;
        }

        public String getLabel() {
            return label;
        }

        public String getUrl() {
            return url;
        }

        /** Opens its URL when tapped. */
        public boolean isItemView() {
            return url != null;
        }

        /** Loads the next page of its section when tapped. */
        public boolean isMoreView() {
            // Only ClinadMenuSearchShowMoreItem overrides this to return true.
            return false;
        }
    }

    /** A search hit of a section. */
    public static class ClinadMenuSearchResultItem extends ClinadMenuSearchItem {
        public ClinadMenuSearchResultItem(String label, String url) {
            super(label, url);
        }
    }

    /** The row after a section's hits when the section has more of them. */
    public static class ClinadMenuSearchShowMoreItem extends ClinadMenuSearchItem {
        private final String sectionName;
        /**
         * Held as passed, not copied.
         */
        private final ArrayList<ClinadMenuSearchItem> itemList;
        private final int total;

        public ClinadMenuSearchShowMoreItem(String label, String sectionName, ArrayList<ClinadMenuSearchItem> itemList, int total) {
            // A null URL makes isItemView false; type() still gives MORE because it checks
            // isMoreView first.
            super(label, null);
            this.sectionName = sectionName;
            this.itemList = itemList;
            this.total = total;
        }

        public String getSectionName() {
            return sectionName;
        }

        /** The section's hits shown so far. */
        public ArrayList<ClinadMenuSearchItem> getItemList() {
            return itemList;
        }

        public int getTotal() {
            return total;
        }

        @Override
        public boolean isMoreView() {
            return true;
        }
    }

    /**
     * The values double as view types, so each must stay below the 4 that getViewTypeCount
     * returns.
     */
    private static final int HEADER = 0, SUGGESTION = 1, RESULT = 2, MORE = 3;

    private final BaseController<?> controller;
    private final ArrayList<ClinadMenuSearchItem> items = new ArrayList<>();

    public ClinadMenuSearchModel(BaseController<?> controller) {
        this.controller = controller;
    }

    public void setItems(List<? extends ClinadMenuSearchItem> rows) {
        items.clear();
        // The old rows are cleared before the new ones are added, so the list holds exactly the
        // given rows.
        items.addAll(rows);
        notifyDataSetChanged();
    }

    public void add(int index, ClinadMenuSearchItem item) {
        items.add(index, item);
        notifyDataSetChanged();
    }

    public void addAll(int index, List<? extends ClinadMenuSearchItem> rows) {
        items.addAll(index, rows);
        notifyDataSetChanged();
    }

    public void remove(ClinadMenuSearchItem item) {
        // Matching is by identity, as the item classes don't override equals; an absent item
        // causes no notify.
        if (items.remove(item)) notifyDataSetChanged();
    }

    /** Keeps only the suggestions. */
    public void removeResults() {
        ArrayList<ClinadMenuSearchItem> kept = new ArrayList<>();
        // Only suggestions are kept: for example, [header, suggestion, result, more] becomes
        // [suggestion].
        for (ClinadMenuSearchItem item : items) if (type(item) == SUGGESTION) kept.add(item);
        setItems(kept);
    }

    public int indexOf(ClinadMenuSearchItem item) {
        return items.indexOf(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so inserting a row shifts the ids of every row after it.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        return type(items.get(position));
    }

    private static int type(ClinadMenuSearchItem item) {
        // The order of these checks matters. Show-more rows have a null URL and would otherwise
        // count as headers, and results have URLs and would otherwise count as suggestions.
        if (item.isMoreView()) return MORE;
        if (item instanceof ClinadMenuSearchResultItem) return RESULT;
        return item.isItemView() ? SUGGESTION : HEADER;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers take no taps.
        return getItemViewType(position) != HEADER;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ClinadMenuSearchItem item = items.get(position);
        int type = type(item);
        // The list hands back a recycled row only for the same view type, so a reused row already
        // has its kind's styling from newRow.
        TextView row = convertView instanceof TextView ? (TextView) convertView : newRow(type);
        row.setText(item.getLabel());
        if (type == HEADER) {
            // The icon is looked up by the header's label: for example, "Books" gives
            // "icon_Books". A missing drawable clears the left icon of a reused row.
            row.setCompoundDrawablesWithIntrinsicBounds(controller.getDrawable("icon_" + item.getLabel()), null, null, null);
        } else {
            // The listener is set again on every bind, so a recycled row reports its current
            // position; that position is also passed as the id, which matches getItemId.
            row.setOnClickListener(v -> ((AdapterView<?>) parent).performItemClick(v, position, position));
        }
        return row;
    }

    private TextView newRow(int type) {
        TextView row = new TextView(controller);
        int pad = Utils.dp2px(6);
        // This gives 12 dp of horizontal and 6 dp of vertical padding.
        row.setPadding(Utils.dp2px(12), pad, Utils.dp2px(12), pad);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setCompoundDrawablePadding(Utils.dp2px(12));
        row.setTextColor(Color.BLACK);
        Drawable bg = null;
        switch (type) {
            case HEADER:
                row.setTypeface(Typeface.DEFAULT_BOLD);
                bg = controller.getDrawable("header_background");
                // A plain grey is used when no header_background drawable is available.
                if (bg == null) row.setBackgroundColor(0xFFE0E0E0);
                break;
            case SUGGESTION:
                bg = controller.getDrawable("autosuggest_background");
                break;
            case RESULT:
                bg = controller.getDrawable("search_item_background");
                // Result rows carry the title_icon drawable on their left.
                row.setCompoundDrawablesWithIntrinsicBounds(controller.getDrawable("title_icon"), null, null, null);
                break;
            // This covers the MORE rows: centred text in the action bar colour.
            default:
                row.setTextColor(controller.getResources().getColor(R.color.action_bar, null));
                row.setGravity(Gravity.CENTER);
                bg = controller.getDrawable("show_more_background");
        }
        if (bg != null) row.setBackground(bg);
        return row;
    }
}
