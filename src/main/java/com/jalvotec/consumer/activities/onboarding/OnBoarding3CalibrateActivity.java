/*
 * Calibration intro step of onboarding, returning true from isKeepScreenOn and false from
 * isValidateFirmware, and opening the firmware upgrade screen on top when preferences say one is
 * needed. It continues the analytics record saved by the first step, stamping when calibration
 * began, counting disconnections and saving it back on each pause.
 */
package com.jalvotec.consumer.activities.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.activities.FirmwareUpgradeActivity;
import com.jalvotec.consumer.utils.AnalyticsPrefs;

public class OnBoarding3CalibrateActivity extends BaseScioAwareActivity {
    private AnalyticsPrefs analyticsPrefs;
    private AnalyticsPrefs.OnboardingAnalytics onboardingAnalytics;

    @Override
    protected boolean isKeepScreenOn() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loaded before super.onCreate so the record and its calibration start time exist before
        // any callback uses them.
        analyticsPrefs = new AnalyticsPrefs(this);
        onboardingAnalytics = analyticsPrefs.getOnboardingAnalytics();
        onboardingAnalytics.timeStartedCalibration = System.currentTimeMillis();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_calibrate_3);
        getTitleBarView().setVisibility(View.GONE);
        if(getPrefs().isFirmwareUpgradeRequired()){
            startActivity(new Intent(this, FirmwareUpgradeActivity.class));
        }
    }


    @Override
    public void setupContextualSettings() {

    }

    @Override
    protected boolean isValidateFirmware() {
        return false;
    }

    @Override
    public void onScioDisconnected() {
        super.onScioDisconnected();
        // Counts only when wasConnected is set, so disconnect events without a prior connection
        // are ignored.
        if (wasConnected)
            onboardingAnalytics.numberOfTimesScioDisconnected++;
    }


    @Override
    protected void onPause() {
        analyticsPrefs.setOnboardingAnalytics(onboardingAnalytics);
        super.onPause();
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.btnTryCalibrate:
                // Step four replaces this one; finish skips the transition animation.
                startActivity(new Intent(getApplicationContext(),
                        OnBoarding4CalibrateActivity.class));
                finish();
                break;

            default:
                super.clickHandler(v);
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
