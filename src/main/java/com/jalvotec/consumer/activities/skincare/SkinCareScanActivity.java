/*
 * Scan screen for the skincare feed stored under "feed" in the Repository. onCreate restyles the
 * title bar and hides the base heading and instructions. It then swaps the main scan window's
 * contents for a skincare layout whose picture and info panel depend on the feed's internal name.
 * Either volume key acts as the scan button, and openResultActivity passes the scan and facet
 * models to the results activity under request code 1008.
 */
package com.jalvotec.consumer.activities.skincare;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.ScanActivity;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.utils.LocaleUtils;

public class SkinCareScanActivity extends ScanActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the FeedModel stored by the selection screen; it supplies both the title and the
        // internal name used below.
        FeedModel feed = (FeedModel) Repository.getInstance().get(this, "feed");

        AppletConfigurations.configureTitleBar(this, getTitleBarView());
        getTitleBarView().setTitle(getString(R.string.scan_scan_title) + " " + feed.getTitle(this));
        getTitleBarView().setTitleColor(R.color.black);
        getTitleBarView().setBottomLineColor(Color.parseColor("#FC7874"));
        getTitleBarView().getBackButton().setImageResource(R.drawable.skin_home);
        getTitleBarView().addTopPusher();
        getTitleBarView().setBackEnabled(true);
        getTitleBarView().setContexctualSettingsColor(Color.parseColor("#04e767"));

        findViewById(R.id.top_title_section).setVisibility(View.GONE);

        findViewById(R.id.scanInstructions).setVisibility(View.GONE);

        ViewGroup scanWindow = (ViewGroup) viewById(R.id.main_scan_window);
        // The base window content is cleared first. The skincare view is inflated with the window
        // as parent only for layout parameters, and is attached at the end, after its image and
        // panels are set.
        scanWindow.removeAllViews();
        View view = getLayoutInflater().inflate(R.layout.skincare_scan_phone, scanWindow, false);
        ImageView scanImage = (ImageView) view.findViewById(R.id.scanImage);

        // In a Chinese locale the picture comes from bundled drawables for the two known internal
        // names, and any other name leaves the image unset. In other locales it is fetched from
        // the feed's scan image URL.
        if(LocaleUtils.isChinese(getApplicationContext())) {
            switch (feed.getInternalName()) {
                case "skin_type" :
                    scanImage.setImageResource(R.drawable.skin_scan_type_ch);
                    break;
                case "skin_condition" :
                    scanImage.setImageResource(R.drawable.skin_scan_condition_ch);
                    break;
            }
        } else {
            ImageFetcher.fetch(this, feed.getScanImageUrl(), scanImage);
        }
        // skin_type shows only skinTypeInfo and skin_condition only skinConditionInfo; any other
        // name leaves both as the layout defines them.
        switch (feed.getInternalName()) {
            case "skin_type" :
                view.findViewById(R.id.skinTypeInfo).setVisibility(View.VISIBLE);
                view.findViewById(R.id.skinConditionInfo).setVisibility(View.GONE);
                break;
            case "skin_condition" :
                view.findViewById(R.id.skinTypeInfo).setVisibility(View.GONE);
                view.findViewById(R.id.skinConditionInfo).setVisibility(View.VISIBLE);
                break;
        }

        scanWindow.addView(view);
    }

    /**
     * Returning false keeps the base class from setting up scan instructions, matching the
     * instructions view hidden in onCreate.
     */
    @Override
    protected boolean isSetupScanInstructions() {
        return false;
    }

    protected void openResultActivity(ScanModel scanModel, FacetsModel facetsModel) {
        Intent resultIntent = AppletsConstants.getResultsActivity(getApplicationContext());
        // The models go under the keys "record.model" and "scan.model".
        resultIntent.putExtra("record.model", facetsModel);
        resultIntent.putExtra("scan.model", scanModel);
        startActivityForResult(resultIntent, 1008);
    }

    @NonNull
    @Override
    protected String getScanTitle() {
        FeedModel feed = (FeedModel) Repository.getInstance().get(this, "feed");
        return feed.getTitle(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            onScioButton();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
