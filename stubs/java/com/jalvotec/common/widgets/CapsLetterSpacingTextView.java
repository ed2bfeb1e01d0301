// Stand-in for the maker's common library: a text view that shows its text in capitals with wider letter spacing.
package com.jalvotec.common.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class CapsLetterSpacingTextView extends TextView {

    private static final float LETTER_SPACING = 0.1f;

    public CapsLetterSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAllCaps(true);
        if (Build.VERSION.SDK_INT >= 21) {
            setLetterSpacing(LETTER_SPACING);
        }
    }
}
