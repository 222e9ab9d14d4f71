package com.ralnotor.troposphere.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.html.Html;

import org.jsonmap.JSONObject;

/**
 * The binding adapters of the generated bindings. A bound view is inflated with its controller as
 * context: config keys are relative to that controller's address, and "friendly names" are the
 * keys of the resources it downloaded.
 */
public final class BindingAdapters {
    private BindingAdapters() {
    }

    private static BaseController<?> controller(View view) {
        return (BaseController<?>) Controller.of(view.getContext());
    }

    private static String address(View view, String configKey) {
        return controller(view).getAddress(configKey);
    }

    /** The colour color, or else the one configured under configKey. */
    public static void setBackgroundColor(View view, String configKey, String color) {
        String c = color != null ? color : Config.opt(address(view, configKey));
        if (c != null) view.setBackgroundColor(Utils.string2color(c));
    }

    /** A top margin of the size (dp) configured under configKey, if any. */
    public static void setConfigTopMargin(View view, String configKey) {
        int px = Config.optSize(address(view, configKey), -1);
        if (px < 0 || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = px;
        view.setLayoutParams(params);
    }

    /** The downloaded image named name as background; without it the view goes when hideIfMissing. */
    public static void setBackgroundFromFriendlyName(ImageView view, String name, boolean hideIfMissing) {
        Drawable drawable = controller(view).getDrawable(name);
        if (drawable != null) {
            view.setBackground(drawable);
        } else if (hideIfMissing) {
            view.setVisibility(View.GONE);
        }
    }

    /** Paddings given in dp. */
    public static void dynamicPadding(View view, int left, int top, int right, int bottom) {
        view.setPadding(Utils.dp2px(left), Utils.dp2px(top), Utils.dp2px(right), Utils.dp2px(bottom));
    }

    /**
     * The text configured under configKey (or defaultText), as HTML when html; with neither the
     * view goes when hideIfMissing.
     */
    public static void setConfigText(TextView view, String configKey, boolean html, boolean hideIfMissing, String defaultText) {
        Object value = Config.opt(address(view, configKey));
        String text = value != null ? String.valueOf(value) : defaultText;
        if (text == null) {
            if (hideIfMissing) view.setVisibility(View.GONE);
            return;
        }
        view.setText(html ? Html.fromHtml(text, null, null) : text);
    }

    /** The font configured under configKey (the object itself or its android_font), if any. */
    public static void setConfigFont(TextView view, String configKey, boolean stateful) {
        String path = address(view, configKey);
        JSONObject font = Config.getJSONObject(path + ".android_font");
        if (font == null) font = Config.getJSONObject(path);
        if (font != null) new Font(font, stateful).setFont(view);
    }
}
