/*
 * Shows the weak-signal scan screen without a title bar; try again finishes it with no exit
 * animation, and other clicks fall through to the base handler.
 */
package com.jalvotec.consumer.activities.onboarding;

import android.os.Bundle;
import android.view.View;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;

public class OnBoardingScanWeakSignalActivity extends BaseScioAwareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_scan_weak_signal);
        getTitleBarView().hide();
    }

    @Override
    public void clickHandler(View v) {
        if (v.getId() == R.id.tryAgain) {
            finish();
        } else {
            super.clickHandler(v);
        }
    }

    @Override
    public void setupContextualSettings() {

    }

    @Override
    public void finish() {
        super.finish();
        // Zero for both animations right after super.finish drops the exit transition.
        overridePendingTransition(0, 0);
    }
}
