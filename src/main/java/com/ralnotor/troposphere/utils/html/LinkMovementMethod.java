/*
 * On a finger lift over the text, it finds the character under the touch. When a URLSpan covers
 * that character, it hands the span's URL to the listener and consumes the event. Other touches,
 * and lifts off a link, go to the platform LinkMovementMethod.
 */
package com.ralnotor.troposphere.utils.html;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link taps in a text go to a listener with the link's URL instead of opening it.
 */
public class LinkMovementMethod extends android.text.method.LinkMovementMethod {
    public interface TextViewLinkListener {
        void linkClicked(String url);
    }

    private final TextViewLinkListener listener;

    public LinkMovementMethod(TextViewLinkListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (event.getAction() == MotionEvent.ACTION_UP && layout != null) {
            // Touch coordinates are relative to the view, so subtracting the padding and adding
            // the scroll turns them into layout coordinates. For example, x 50 with 16 px of left
            // padding and no scroll gives layout x 34.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                Selection.removeSelection(buffer);
                // When spans overlap at the offset, only the first one found is reported.
                listener.linkClicked(links[0].getURL());
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
