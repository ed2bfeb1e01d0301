/*
 * Shows example scans during onboarding with the title bar hidden; the close button finishes the
 * screen, and any other click is left to the base class handler.
 */
package com.jalvotec.consumer.activities.onboarding;

import android.os.Bundle;
import android.view.View;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;

public class OnBoardingScioScanExampleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTitleBarView().hide();
        setContentView(R.layout.activity_onboarding_scio_scan_examples);
    }

    @Override
    public void clickHandler(View v) {
        if (v.getId() == R.id.closeScreen) {
            finish();
        } else {
            super.clickHandler(v);
        }
    }

    @Override
    public void setupContextualSettings() {

    }
}
