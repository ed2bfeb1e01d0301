// Stand-in for the maker's common library: a link movement method that hands a tapped link's URL to the app instead of opening it.
package com.jalvotec.common.widgets;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public abstract class CustomLinkMovementMethod extends LinkMovementMethod {

    public abstract void onLinkClick(String url);

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Layout layout = widget.getLayout();
            if (layout != null) {
                int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);
                URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
                if (links.length > 0) {
                    onLinkClick(links[0].getURL());
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
