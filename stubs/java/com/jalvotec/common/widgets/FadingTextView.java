// Stand-in for the maker's common library: a text view that fades new text in.
package com.jalvotec.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FadingTextView extends TextView {

    private int duration = 500;

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Length of the fade in ms.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        if (getWidth() > 0 && getWindowToken() != null && duration > 0) {
            animate().cancel();
            setAlpha(0f);
            animate().alpha(1f).setDuration(duration).start();
        }
    }
}
