package com.ralnotor.troposphere.utils.html;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * HTML text as styled text. android.text.Html parses it; the list tags are renamed so that the
 * MenuTagHandler lays the lists out with the configured indents.
 */
public final class Html {
    private static final Pattern LIST_TAGS = Pattern.compile("<(/?)(ul|ol|li)\\b", Pattern.CASE_INSENSITIVE);

    private Html() {
    }

    /** A Spannable result, without trailing line breaks. */
    public static Spanned fromHtml(String source, android.text.Html.ImageGetter imageGetter, MenuTagHandler tagHandler) {
        String html = source == null ? "" : source;
        if (tagHandler != null) html = LIST_TAGS.matcher(html).replaceAll("<$1" + MenuTagHandler.PREFIX + "$2");
        SpannableStringBuilder text = new SpannableStringBuilder(
                android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler));
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '\n') end--;
        text.delete(end, text.length());
        return text;
    }
}
