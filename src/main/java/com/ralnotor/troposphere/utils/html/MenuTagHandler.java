package com.ralnotor.troposphere.utils.html;

import android.text.Editable;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import com.ralnotor.troposphere.utils.Utils;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Lays out ul/ol lists: each item on its own line with a bullet or its number, indented by
 * listIndent dp, and each nested level by sublistIndent dp more.
 */
public class MenuTagHandler implements android.text.Html.TagHandler {
    static final String PREFIX = "menu_";
    private final int listIndent;
    private final int sublistIndent;
    /** Open lists, innermost first: {1 if ordered, items so far}. */
    private final ArrayDeque<int[]> lists = new ArrayDeque<>();
    /** Where each open item starts, innermost first. */
    private final ArrayDeque<Integer> items = new ArrayDeque<>();

    public MenuTagHandler(int listIndent, int sublistIndent) {
        this.listIndent = Utils.dp2px(listIndent);
        this.sublistIndent = Utils.dp2px(sublistIndent);
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable out, XMLReader reader) {
        String name = tag.toLowerCase(Locale.ROOT);
        if (name.equals(PREFIX + "ul") || name.equals(PREFIX + "ol")) {
            newLine(out);
            if (opening) lists.push(new int[]{name.endsWith("ol") ? 1 : 0, 0});
            else lists.poll();
        } else if (name.equals(PREFIX + "li")) {
            newLine(out);
            if (opening) {
                items.push(out.length());
            } else if (!items.isEmpty()) {
                int start = items.pop();
                int[] list = lists.peek();
                String mark = list != null && list[0] == 1 ? ++list[1] + ". " : "\u2022 ";
                out.insert(start, mark);
                int indent = lists.size() > 1 ? sublistIndent : listIndent;
                out.setSpan(new LeadingMarginSpan.Standard(indent), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static void newLine(Editable out) {
        if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
    }
}
