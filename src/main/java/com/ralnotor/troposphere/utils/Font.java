/*
 * Turns a config font description into settings for a TextView (setFont) or for the paint of
 * styled links (apply, used by Utils.styleUrls). The constructor parses the JSON once, while the
 * typeface is looked up on first use and cached. The copy constructor shares that cache, so a copy
 * can be made stateful with forceStateful without changing the original.
 */
package com.ralnotor.troposphere.utils;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

import com.ralnotor.troposphere.BaseApp;

import org.jsonmap.JSONObject;

/**
 * A text style from a config "android_font" object: name (an asset fonts/<name>.ttf or a system
 * family), style ("bold", "italic", "bold_italic"), size in sp, color and highlight_color. A
 * stateful font also gives links its colours, the highlight one while pressed.
 */
public class Font {
    private final String name;
    private final int style;
    private final float size;
    private final Integer color;
    private final Integer highlightColor;
    private boolean stateful;
    private Typeface typeface;

    public Font(JSONObject androidFont, boolean stateful) {
        JSONObject f = androidFont != null ? androidFont : new JSONObject();
        name = f.optString("name", null);
        String s = f.optString("style", "normal");
        // Any style text containing both "bold" and "italic", such as "bold_italic", gives
        // BOLD_ITALIC; anything else unmatched, a missing style included, is NORMAL.
        style = s.contains("bold") ? (s.contains("italic") ? Typeface.BOLD_ITALIC : Typeface.BOLD)
                : (s.contains("italic") ? Typeface.ITALIC : Typeface.NORMAL);
        Object sz = f.get("size");
        // An absent or non-numeric size becomes 0, and setFont then leaves the view's own text
        // size.
        size = sz instanceof Number ? ((Number) sz).floatValue() : 0;
        color = f.containsKey("color") ? Utils.string2color(f.optString("color")) : null;
        highlightColor = f.containsKey("highlight_color") ? Utils.string2color(f.optString("highlight_color")) : null;
        this.stateful = stateful;
    }

    public Font(Font other) {
        name = other.name;
        style = other.style;
        size = other.size;
        color = other.color;
        highlightColor = other.highlightColor;
        stateful = other.stateful;
        typeface = other.typeface;
    }

    public void forceStateful() {
        stateful = true;
    }

    public void setFont(TextView view) {
        view.setTypeface(getTypeface(), style);
        if (size > 0) view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        if (color != null) view.setTextColor(color);
        if (stateful && color != null) {
            int pressed = highlightColor != null ? highlightColor : color;
            // The pressed entry must come first: a ColorStateList uses the first matching state
            // set, and the empty set matches every state.
            view.setLinkTextColor(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}},
                    new int[]{pressed, color}));
        }
    }

    void apply(TextPaint paint) {
        if (color != null) paint.setColor(color);
        // With no name the typeface is null, and Typeface.create then gives the default family in
        // this style.
        paint.setTypeface(Typeface.create(getTypeface(), style));
    }

    private Typeface getTypeface() {
        if (typeface == null && name != null) {
            try {
                // createFromAsset throws when fonts/<name>.ttf is missing, so the name is then
                // tried as a system family; either result is cached.
                typeface = Typeface.createFromAsset(BaseApp.getInstance().getAssets(), "fonts/" + name + ".ttf");
            } catch (RuntimeException e) {
                typeface = Typeface.create(name, style);
            }
        }
        return typeface;
    }
}
