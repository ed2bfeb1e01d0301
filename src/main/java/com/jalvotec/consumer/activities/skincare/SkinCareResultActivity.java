/*
 * Result screen for a skincare scan that reuses ResultsActivity but hides its bottom strip and top
 * section. It restyles the title bar with a home icon and titles it with the feed stored under
 * "feed" in the Repository. Volume keys start another scan, and the skincare info button opens
 * SkincareInfoActivity.
 */
package com.jalvotec.consumer.activities.skincare;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.ResultsActivity;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.repository.Repository;

public class SkinCareResultActivity extends ResultsActivity {

    /**
     * Left empty so no contextual settings are set up; onCreate also clears and hides them in the
     * title bar.
     */
    @Override
    public void setupContextualSettings() {

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewById(R.id.bottomStrip).setVisibility(View.GONE);
        viewById(R.id.top).setVisibility(View.GONE);
        getTitleBarView().setBottomLineColor(Color.parseColor("#FC7874"));
        getTitleBarView().getBackButton().setImageResource(R.drawable.skin_home);
        getTitleBarView().addTopPusher();
        getTitleBarView().setLogoVisible(false);
        // Expects the FeedModel stored by the selection screen before the scan started.
        FeedModel feed = (FeedModel) Repository.getInstance().get(this, "feed");

        getTitleBarView().setTitle(feed.getTitle(this) + " " + getString(R.string.result_analysis));
        getTitleBarView().clearContextualSettings();
        getTitleBarView().hideContextualSettings();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Either volume key starts a new scan with "scan_another" instead of changing the volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            startScanActivity("scan_another", true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.infoSkinCare:
                startActivity(new Intent(this, SkincareInfoActivity.class));
                break;
            default:
                super.clickHandler(view);
        }
    }
}
