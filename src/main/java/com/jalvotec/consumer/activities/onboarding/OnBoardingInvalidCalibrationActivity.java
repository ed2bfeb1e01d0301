/*
 * Shows the invalid-calibration onboarding screen with its title bar hidden; the try-again button
 * only closes it, and finish skips the exit animation.
 */
package com.jalvotec.consumer.activities.onboarding;

import android.os.Bundle;
import android.view.View;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;

public class OnBoardingInvalidCalibrationActivity extends BaseScioAwareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_calibrate_invalid);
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
        // Zero for both animations right after super.finish closes the screen with no transition,
        // so the one beneath appears at once.
        overridePendingTransition(0, 0);
    }
}
