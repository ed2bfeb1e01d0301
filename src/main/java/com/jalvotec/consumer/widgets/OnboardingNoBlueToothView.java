/*
 * LinearLayout that inflates view_onboarding_no_bluetooth into itself from every constructor and
 * does nothing more; the text field is declared, but nothing in this class assigns it.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jalvotec.common.widgets.LinkableTextView;
import com.jalvotec.consumer.R;

public class OnboardingNoBlueToothView extends LinearLayout{
    LinkableTextView text;
    public OnboardingNoBlueToothView(Context context) {
        super(context);
        init();
    }

    public OnboardingNoBlueToothView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OnboardingNoBlueToothView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        inflate(getContext(), R.layout.view_onboarding_no_bluetooth, this);
    }
}
