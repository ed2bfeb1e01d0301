/*
 * Shows the SCiO-not-found screen with its title bar hidden. Close just finishes it, while try
 * again also finishes it but first restarts pairing when the stored not-found count is exactly 3.
 */
package com.jalvotec.consumer.activities.onboarding;

import android.os.Bundle;
import android.view.View;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.manager.OnBoardingManager;

public class OnBoardingScioNotFoundActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTitleBarView().hide();
        setContentView(R.layout.activity_onboarding_scio_not_found);
    }

    @Override
    public void clickHandler(View v) {
        int id = v.getId();
        if (id == R.id.closeScreen) {
            finish();
        } else if (id == R.id.tryAgain) {
            // Only an exact count of 3 triggers this; the count is then reset to 0, and result
            // code 1012 goes back to a caller that started this screen for a result.
            if (getPrefs().getOnboardingNotFoundCount() == 3) {
                OnBoardingManager.startParingFlow(this);
                getPrefs().setOnboardingNotFoundCount(0);
                setResult(1012);
            }
            finish();
        } else {
            super.clickHandler(v);
        }
    }

    @Override
    public void setupContextualSettings() {

    }
}
