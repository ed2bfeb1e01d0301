// Stand-in for the maker's common library: a text view whose text ends with a tappable, coloured action link.
package com.jalvotec.common.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class LinkableTextView extends TextView {

    private CharSequence plainText;
    private CharSequence composedText;

    public LinkableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActionText(String actionText, View.OnClickListener onClickListener) {
        setActionText(actionText, getLinkTextColors() != null ? getLinkTextColors().getDefaultColor() : getCurrentTextColor(), onClickListener);
    }

    /**
     * Appends actionText to the view's text as a link in color; a tap on it calls
     * onClickListener. A later call replaces the earlier link.
     */
    public void setActionText(String actionText, final int color, final View.OnClickListener onClickListener) {
        CharSequence current = getText();
        if (composedText == null || !composedText.toString().equals(current.toString())) {
            plainText = current;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(plainText);
        if (builder.length() > 0 && actionText != null && actionText.length() > 0 && !Character.isWhitespace(builder.charAt(builder.length() - 1))) {
            builder.append(' ');
        }
        int start = builder.length();
        builder.append(actionText == null ? "" : actionText);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (onClickListener != null) {
                    onClickListener.onClick(widget);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        composedText = builder;
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(Color.TRANSPARENT);
        setText(builder);
    }
}
