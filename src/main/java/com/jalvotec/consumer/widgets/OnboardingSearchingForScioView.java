/*
 * Compound view that inflates the searching layout into itself and shows a searching message built
 * from a given name. Every constructor calls init, so the text view is bound before setScioName
 * can run.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.common.widgets.WorkingView;
import com.jalvotec.consumer.R;

public class OnboardingSearchingForScioView extends LinearLayout {

    private WorkingView workingView;
	private TextView text;
    private String scioName;

    /**
     * Stores the name, formats the searching_for_scio string with it and requests a new layout,
     * because the new text can change the view's size.
     */
    public void setScioName(String scioName) {
        this.scioName = scioName;
		text.setText(getContext().getString(R.string.searching_for_scio, scioName));
        requestLayout();
    }

    public OnboardingSearchingForScioView(Context context) {
        super(context);
        init();
    }

    public OnboardingSearchingForScioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OnboardingSearchingForScioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

	private void init() {
		inflate(getContext(), R.layout.view_onboarding_searching_scio, this);
		workingView = (WorkingView) findViewById(R.id.workingView);
		text = (TextView) findViewById(R.id.text);
	}
}
