/*
 * Adapts the generic ScanActivity for verification scans. onCreate retitles the screen, hides the
 * top title section, widens the scan button and replaces the hold-SCiO text. A finished scan opens
 * VerificationResultActivity with request code 1008. When that screen returns result 1007, this
 * activity resets and shows the instructions again; every other result goes to ScanActivity's
 * handling.
 */
package com.jalvotec.consumer.activities.verification;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.ScanActivity;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.repository.Repository;

public class VerificationScanActivity extends ScanActivity {

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        getTitleBarView().setTitle(getString(R.string.verification_scan));
        getTitleBarView().setTitleColor(R.color.blue);
        getTitleBarView().setLogoVisible(false);

        // Hide the top title section and stretch the scan button
        View topVerificationTitle = findViewById(R.id.top_title_section);
        topVerificationTitle.setVisibility(View.GONE);
        Button scanButton = (Button) viewById(R.id.scanButton);
        ViewGroup.LayoutParams layout = scanButton.getLayoutParams();
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT; the button's existing params object is
        // changed in place to stretch it.
        layout.width = -1;
        TextView scanVerifiedText = (TextView) viewById(R.id.scan_hold_scio);
        scanVerifiedText.setText(R.string.verification_scan_text);
    }

    @Override
    protected void openResultActivity(ScanModel scanModel, FacetsModel facetsModel) {
        Intent intent = new Intent(getApplicationContext(), VerificationResultActivity.class);
        intent.putExtra("record.model", facetsModel);

        intent.putExtra("scan.model", scanModel);
        startActivityForResult(intent, 1008);
    }

    @NonNull
    @Override
    protected String getScanTitle() {
        // Expects a FeedModel stored in Repository under "feed"; if there is none, getTitle is
        // called on null and throws instead of returning the title this method promises.
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        return feedModel.getTitle(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the request code and the result code must match; any other pair, including 1002
        // from the result screen, is passed on unchanged.
        if (requestCode == 1008 && resultCode == 1007) {
            resetScreen();
            displayInstructions(true);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onScanStarted() {
        super.onScanStarted();
    }
}
