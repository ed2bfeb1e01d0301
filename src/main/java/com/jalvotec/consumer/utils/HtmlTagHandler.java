/*
 * Styles text inside <name> tags with the PillsName appearance while Html parses markup. An
 * opening tag leaves a zero-length marker span at the output's end. The closing tag swaps the
 * latest marker for a span over the text written in between.
 */
package com.jalvotec.consumer.utils;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;

import com.jalvotec.consumer.R;

import org.xml.sax.XMLReader;

/**
 * Html tag handler
 *
 */
public class HtmlTagHandler implements Html.TagHandler {

    private final Context context;

    public HtmlTagHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handleTag(final boolean opening, final String tag, final Editable output, final XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("name")) {
            int len = output.length();
            if (opening) {
                // SPAN_MARK_MARK keeps this zero-length span at the start position as text is
                // appended after it.
                output.setSpan(new TextAppearanceSpan(context, R.style.PillsName), len, len, Spanned.SPAN_MARK_MARK);
            } else {
                Object last = getLast(output, TextAppearanceSpan.class);
                int where = output.getSpanStart(last);
                output.removeSpan(last);
                // An empty <name></name> leaves no span once the marker is removed.
                if (where != len) {
                    output.setSpan(new TextAppearanceSpan(context, R.style.PillsName), where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    private Object getLast(Editable text, Class kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);

        if (objs.length == 0) {
            return null;
        } else {
            // Scans from the end of the array and matches only spans whose flags are exactly
            // SPAN_MARK_MARK, so finished EXCLUSIVE_EXCLUSIVE spans are skipped.
            for (int i = objs.length; i > 0; i--) {
                if (text.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK) {
                    return objs[i - 1];
                }
            }
            return null;
        }
    }
}
