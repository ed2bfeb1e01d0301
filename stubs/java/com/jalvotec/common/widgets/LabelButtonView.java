// Stand-in for the maker's common library: a button showing a text label.
package com.jalvotec.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LabelButtonView extends Button {

    public LabelButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
