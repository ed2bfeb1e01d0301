/*
 * First onboarding step: asks whether the user has a device, offers to turn on Bluetooth, and
 * links to help and buy pages. Each visit starts a fresh onboarding analytics record. Taps update
 * that record and onPause saves it through AnalyticsPrefs, where later steps such as
 * OnBoarding3CalibrateActivity load it again. Moving on to step two finishes this screen, and
 * finish is overridden to skip the transition animation.
 */
package com.jalvotec.consumer.activities.onboarding;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.ScioWebViewActivity;
import com.jalvotec.consumer.demo.B2BConstants;
import com.jalvotec.consumer.utils.AnalyticsPrefs;

public class OnBoarding1ConnectActivity extends BaseActivity {

    AnalyticsPrefs analyticsPrefs;
    AnalyticsPrefs.OnboardingAnalytics onboardingAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Clears any stored onboarding analytics and starts a new record before base setup, so a
        // repeated onboarding begins from zero.
        initAnalytics();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_connect_1);
        getTitleBarView().hide();

        // The enable-Bluetooth prompt appears only when the BLE check reports anything other than
        // ALL_GOOD.
        if (BLEUtils.isSupported(this) != BLEUtils.SupportStatus.ALL_GOOD)
            viewById(R.id.enableBluetooth).setVisibility(View.VISIBLE);

        if (B2BConstants.isB2B(this)) {
            viewById(R.id.buy).setVisibility(View.INVISIBLE);
        }

        startGlow();
    }

    @Override
    public void setupContextualSettings() {
    }

    private void initAnalytics() {
        analyticsPrefs = new AnalyticsPrefs(this);
        analyticsPrefs.resetOnboardingAnalytics();

        onboardingAnalytics = new AnalyticsPrefs.OnboardingAnalytics();
        onboardingAnalytics.timeStarted = System.currentTimeMillis();

    }

    private void startGlow() {
        ImageView glow = (ImageView) viewById(R.id.glow);
        // The glow view's background must be an AnimationDrawable in the layout, otherwise this
        // cast throws; frames cross-fade over 200 ms.
        AnimationDrawable drawable = (AnimationDrawable) glow.getBackground();
        drawable.setEnterFadeDuration(200);
        drawable.setExitFadeDuration(200);
        drawable.start();
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.btnHaveScio:
                // i have scio:
                onboardingAnalytics.isBluetoothOn = BLEUtils.isSupported(this) == BLEUtils.SupportStatus.ALL_GOOD;
                startActivity(new Intent(getApplicationContext(),
                        OnBoarding2ConnectActivity.class));
                finish();
                break;

            case R.id.enableBluetooth:
                BLEUtils.setBluetooth(true);
                break;

            case R.id.wontTurnOn:
                onboardingAnalytics.numberOfTimesUserClickedScioWontTurnOn++;
                startActivity(new Intent(OnBoarding1ConnectActivity.this, OnBoardingScioWontTurnOnActivity.class));
                break;


            case R.id.buy:
                onboardingAnalytics.isBuyScioClicked = true;
                Intent intent = new Intent(this, ScioWebViewActivity.class);
                intent.putExtra("extra.url", getString(R.string.buy_scio_link));
                startActivity(intent);
                break;

            default:
                super.clickHandler(v);
                break;
        }
    }

    @Override
    protected void onPause() {
        // Saving on every pause keeps the stored record current, including when another screen
        // opens on top.
        analyticsPrefs.setOnboardingAnalytics(onboardingAnalytics);
        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
