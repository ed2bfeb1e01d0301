/*
 * Shows the high-ambient-light scan screen with no title bar; tapping try again finishes it
 * without an exit animation, and other clicks go to the base handler.
 */
package com.jalvotec.consumer.activities.onboarding;

import android.os.Bundle;
import android.view.View;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;

public class OnBoardingScanHighAmbientActivity extends BaseScioAwareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_scan_high_ambient);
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
        // Zero resources right after super.finish cancel the exit animation, so the previous
        // screen returns immediately.
        overridePendingTransition(0, 0);
    }
}
