/*
 * Help menu that opens a help-center web page or one of four videos, each with its own request
 * code. In B2B mode three of the entries are hidden. While the network is lost all five buttons
 * are disabled and greyed, each with an offline label, and restoring the connection reverses this.
 * When a launched screen returns with one of those codes, onActivityResult builds a "Help_video"
 * analytics event. The event holds the watched percentage stored in AnalyticsPrefs and a help type
 * derived from the request code.
 */
package com.jalvotec.consumer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.demo.B2BConstants;
import com.jalvotec.consumer.utils.AnalyticsPrefs;

public class HelpActivity extends BaseScioAwareActivity {
    private AnalyticsPrefs analyticsPrefs;
    /**
     * These buttons are looked up in onCreate and toggled as a group by the two network callbacks.
     */
    private Button help, applets, create, started,howToScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        analyticsPrefs = new AnalyticsPrefs(this);

        help = (Button) viewById(R.id.help_button);
        applets = (Button) viewById(R.id.applets_button);
        create = (Button) viewById(R.id.create_button);
        started = (Button) viewById(R.id.started_button);
        howToScan = (Button) viewById(R.id.how_to_scan_button);

        if (B2BConstants.isB2B(this)) {
            // Hides the started, applets and create containers rather than only their buttons; the
            // help center and how-to-scan entries stay visible.
            viewById(R.id.started).setVisibility(View.GONE);
            viewById(R.id.applets).setVisibility(View.GONE);
            viewById(R.id.create).setVisibility(View.GONE);
        }
    }

    @Override
    public void clickHandler(View view) {
        // Each entry uses a distinct request code (how-to-scan 1, getting started 2, help center
        // 3, create 4, applets 5) that onActivityResult maps back to a help type.
        switch (view.getId()) {
            case R.id.help_button:
                // The help center opens in a web view with the help flag set, unlike the other
                // entries, which pass a video URL under "url".
                Intent helpIntent = new Intent(HelpActivity.this, ScioWebViewActivity.class);
                helpIntent.putExtra("extra.url", getString(R.string.settings_help_url));
                helpIntent.putExtra("extra.help", true);
                startActivityForResult(helpIntent, 3);
                break;

            case R.id.applets_button:
                Intent appletsIntent = new Intent(HelpActivity.this, VideoViewActivity.class);
                appletsIntent.putExtra("url", getString(R.string.url_help_cp_applets));
                startActivityForResult(appletsIntent, 5);
                break;
            case R.id.create_button:
                Intent createIntent = new Intent(HelpActivity.this, VideoViewActivity.class);
                createIntent.putExtra("url", getString(R.string.url_help_create_mini_applets));
                startActivityForResult(createIntent, 4);
                break;
            case R.id.started_button:
                Intent startedIntent = new Intent(HelpActivity.this, VideoViewActivity.class);
                startedIntent.putExtra("url", getString(R.string.url_help_getting_started));
                startActivityForResult(startedIntent, 2);
                break;
            case R.id.how_to_scan_button:
                Intent howToScanIntent = new Intent(HelpActivity.this, VideoViewActivity.class);
                howToScanIntent.putExtra("url", getString(R.string.url_help_how_to_scan));
                startActivityForResult(howToScanIntent, 1);
                break;
            default:
                super.clickHandler(view);
        }
    }

    @Override
    public boolean onNetworkConnectionRestored() {
        super.onNetworkConnectionRestored();
        create.setEnabled(true);
        create.setTextColor(getResources().getColor(R.color.black));
        viewById(R.id.create_offline).setVisibility(View.GONE);
        applets.setEnabled(true);
        applets.setTextColor(getResources().getColor(R.color.black));
        viewById(R.id.applets_offline).setVisibility(View.GONE);
        started.setEnabled(true);
        started.setTextColor(getResources().getColor(R.color.black));
        viewById(R.id.started_offline).setVisibility(View.GONE);
        help.setEnabled(true);
        help.setTextColor(getResources().getColor(R.color.black));
        viewById(R.id.help_offline).setVisibility(View.GONE);
        howToScan.setEnabled(true);
        howToScan.setTextColor(getResources().getColor(R.color.black));
        viewById(R.id.how_to_scan_offline).setVisibility(View.GONE);
        return false;
    }

    @Override
    public boolean onNetworkConnectionLost() {
        // Disables the five buttons, greys their text and shows each offline label so that no
        // online content is opened while disconnected.
        super.onNetworkConnectionLost();
        create.setEnabled(false);
        create.setTextColor(getResources().getColor(R.color.grey_disabled));
        viewById(R.id.create_offline).setVisibility(View.VISIBLE);
        applets.setEnabled(false);
        applets.setTextColor(getResources().getColor(R.color.grey_disabled));
        viewById(R.id.applets_offline).setVisibility(View.VISIBLE);
        started.setEnabled(false);
        started.setTextColor(getResources().getColor(R.color.grey_disabled));
        viewById(R.id.started_offline).setVisibility(View.VISIBLE);
        help.setEnabled(false);
        help.setTextColor(getResources().getColor(R.color.grey_disabled));
        viewById(R.id.help_offline).setVisibility(View.VISIBLE);
        howToScan.setEnabled(false);
        howToScan.setTextColor(getResources().getColor(R.color.grey_disabled));
        viewById(R.id.how_to_scan_offline).setVisibility(View.VISIBLE);
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The event is built for every result and filled with the stored watched percentage. For
        // example, returning from the how-to-scan video (code 1) sets help_type "how_to_scan".
        BaseAnalyticsEvent analyticsEvent = new BaseAnalyticsEvent("Help_video");
        analyticsEvent.setValue("vid_length_percentage", analyticsPrefs.getVideoWatchedPercentage());

        // Only codes 1 to 5 get a help type; any other code is handed to the base class instead.
        if (requestCode == 1)
            analyticsEvent.setValue("help_type", "how_to_scan");
        else if (requestCode == 2)
            analyticsEvent.setValue("help_type", "getting_started_vid");
        else if (requestCode == 3)
            analyticsEvent.setValue("help_type", "help_center");
        else if (requestCode == 4)
            analyticsEvent.setValue("help_type", "create_mini_applet_vid");
        else if (requestCode == 5)
            analyticsEvent.setValue("help_type", "cp_applets_vid");
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
