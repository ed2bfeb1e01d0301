/*
 * Shows the invalid-scan onboarding screen with its title bar hidden. Its try-again button closes
 * it without an exit animation, and an inline link, wired in onCreate once the layout is inflated,
 * opens the Bluetooth reset screen.
 */
package com.jalvotec.consumer.activities.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalvotec.common.widgets.LinkableTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.activities.sciosettings.ResetBluetoothActivity;

public class OnBoardingScanInvalidActivity extends BaseScioAwareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_scan_invalid);
        getTitleBarView().hide();

        handleResetBluetooth();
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
        // Zero for both animations closes this screen with no transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Makes "reset your Bluetooth" the blue action text of the reset_bluetooth view; tapping it
     * starts ResetBluetoothActivity without finishing this screen, so going back returns here.
     */
    private void handleResetBluetooth() {
        LinkableTextView resetBTText = (LinkableTextView) viewById(R.id.reset_bluetooth);
        resetBTText.setActionText("reset your Bluetooth", getResources().getColor(R.color.blue), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OnBoardingScanInvalidActivity.this, ResetBluetoothActivity.class));
            }
        });
    }
}
