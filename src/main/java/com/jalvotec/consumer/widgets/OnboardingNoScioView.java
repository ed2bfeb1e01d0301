/*
 * LinearLayout that inflates view_onboarding_no_scio into itself from each of its three
 * constructors, and has no behavior of its own beyond that layout.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jalvotec.consumer.R;

public class OnboardingNoScioView extends LinearLayout{
    public OnboardingNoScioView(Context context) {
        super(context);
        init();
    }

    public OnboardingNoScioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OnboardingNoScioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        inflate(getContext(), R.layout.view_onboarding_no_scio, this);
    }
}
