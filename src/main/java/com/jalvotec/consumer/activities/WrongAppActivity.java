/*
 * Screen shown when the user may not use this build of the app. The Global single-app flags pick
 * which messages appear and which package the store link opens, and the got_it button closes the
 * screen.
 */
package com.jalvotec.consumer.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.jalvotec.common.widgets.LinkableTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.config.Global;

public class WrongAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wrong_app_activity);
        showFloatingFeedback(false);
        // Organization name taken from the launching intent; it appears only in the message for
        // builds with neither flag set.
        String organizationInternalName = (String) getIntent().getSerializableExtra("organization_internal_name");
        getTitleBarView().setVisibility(View.GONE);

        // Single-app builds offer a licence link and a link to a different app. Other builds show
        // the organization message and a sign-up prompt instead.
        if (Global.IS_REVEAL_SINGLE_APP || Global.IS_EUROFINS_SINGLE_APP) {
            viewById(R.id.wrong_app_get_license).setVisibility(View.VISIBLE);
            viewById(R.id.wrong_app_get_a_different_one).setVisibility(View.VISIBLE);
        } else {
            LinkableTextView forYourOrg = viewById(R.id.wrong_app_for_your_org);
            forYourOrg.setText(getString(R.string.non_permitted_user, organizationInternalName));
            forYourOrg.setVisibility(View.VISIBLE);
            viewById(R.id.wrong_app_sign_up).setVisibility(View.VISIBLE);
        }

        // The purchase action is attached only under this flag; the other single-app build shows
        // the view without it.
        if (Global.IS_REVEAL_SINGLE_APP) {
            LinkableTextView license = viewById(R.id.wrong_app_get_license);
            license.setActionText("www.partner.example/store", getResources().getColor(R.color.primary_color),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(getString(R.string.buy_scio_link)));
                            startActivity(i);
                        }
                    }
                    );
        }

        // The store link is wired in every build, whatever its visibility.
        LinkableTextView differentOne = viewById(R.id.wrong_app_get_a_different_one);
        differentOne.setActionText("Play Store", getResources().getColor(R.color.primary_color),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String appPackage;
                        // Single-app builds point to one hard-coded package id, and all other
                        // builds point to the other.
                        if (Global.IS_REVEAL_SINGLE_APP || Global.IS_EUROFINS_SINGLE_APP) {
                            appPackage = "com.jalvotec.consumer";
                        } else {
                            appPackage = "com.jalvotec.cargill.reveal";
                        }
                        // The market scheme opens the store app. If no activity handles it, the
                        // same page opens over https in a browser.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
                        }
                    }
                });
    }

    @Override
    public void clickHandler(View v) {
        if (v.getId() == R.id.got_it) {
            finish();
        }
    }
}
