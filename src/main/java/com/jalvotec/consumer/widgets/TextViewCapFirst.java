/*
 * Text view that shows any assigned text with only its first character upper-cased and the rest
 * lower-cased, so "hELLO wORLD" shows as "Hello world". Null or empty text passes through
 * unchanged. Because the text is rebuilt as a String, any spans are dropped.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewCapFirst extends AppCompatTextView {
    public TextViewCapFirst(Context context) {
        super(context);
    }

    public TextViewCapFirst(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewCapFirst(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text != null && text.length() > 0 ? ("" + text.charAt(0)).toUpperCase() + ("" + text.subSequence(1, text.length())).toLowerCase() : text, type);
    }
}
