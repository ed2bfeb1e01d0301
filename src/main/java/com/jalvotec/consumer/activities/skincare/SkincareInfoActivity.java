/*
 * Static screen explaining skin types, opened from the skincare result screen. It enables back,
 * hides the logo, and sets the title, a coral bottom line and a black back arrow before showing
 * the activity_skincare_info layout.
 */
package com.jalvotec.consumer.activities.skincare;

import android.graphics.Color;
import android.os.Bundle;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;

public class SkincareInfoActivity extends BaseScioAwareActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTitleBarView().setBackEnabled(true);
        getTitleBarView().setLogoVisible(false);
        getTitleBarView().setTitle(getString(R.string.skin_type_info_title));
        getTitleBarView().setBottomLineColor(Color.parseColor("#FC7874"));
        getTitleBarView().setBackArrowColor(Color.BLACK);
        setContentView(R.layout.activity_skincare_info);
    }
}
