/*
 * Shows help for a SCiO that won't turn on, with the title bar hidden, a close button that
 * finishes the screen, and a link to online help.
 */
package com.jalvotec.consumer.activities.onboarding;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.jalvotec.common.widgets.LinkableTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;

public class OnBoardingScioWontTurnOnActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTitleBarView().hide();
        setContentView(R.layout.activity_onboarding_scio_wont_turn_on);
        handleOnlineHelpText();
    }

    /**
     * Sets the won't-turn-on help text as the link's action text in the onboarding link color;
     * tapping it fires an ACTION_VIEW intent for the online help URL and leaves this screen open
     * underneath, so going back returns here.
     */
    private void handleOnlineHelpText() {
        LinkableTextView txtLinkToInfo = (LinkableTextView) viewById(R.id.txtLinkToInfo);
        txtLinkToInfo.setActionText(getString(R.string.onboarding_wont_turn_on_help_link), getResources().getColor(R.color.onboarding_link), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.online_help_link)));
                startActivity(i);
            }
        });
    }

    @Override
    public void clickHandler(View v) {
        // Only the close button is handled here; every other click goes to the base class.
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
