/*
 * Shows help for a SCiO that is missing from the device list, with a link to online help, and
 * records the state of the GPS and network location providers. onCreate samples both providers
 * once into the initial fields. onDestroy samples them again and puts the Android version and the
 * initial and final states into a "My SCiO not listed" analytics event. Each provider check sits
 * in its own try, so a check that throws leaves that state at "OFF" without affecting the other.
 */
package com.jalvotec.consumer.activities.onboarding;

import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.jalvotec.common.widgets.LinkableTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

public class OnBoardingScioNotListedActivity extends BaseActivity {

    /**
     * Both stay "OFF" unless isProviderEnabled returns true for that provider in onCreate.
     */
    private String initialGpsState = "OFF";
    private String initialNetworkState = "OFF";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTitleBarView().hide();
        setContentView(R.layout.activity_onboarding_scio_not_listed);

        handleOnlineHelpText();

        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            if (service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                initialGpsState = "ON";
            }
        }catch (Exception e) {}

        try {
            if (service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                initialNetworkState = "ON";
            }
        }catch (Exception e) {}
    }

    private void handleOnlineHelpText() {
        LinkableTextView txtLinkToInfo = (LinkableTextView) viewById(R.id.txtLinkToInfo);
        // The not-listed help text is shown in blue; tapping it fires an ACTION_VIEW intent for
        // the online help URL and leaves this screen open.
        txtLinkToInfo.setActionText(getString(R.string.onboarding_not_listed_help_link), getResources().getColor(R.color.blue), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.online_help_link)));
                startActivity(i);
            }
        });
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
    protected void onDestroy() {
        BaseAnalyticsEvent even = new BaseAnalyticsEvent("My SCiO not listed");
        // Recorded as API level then release name, for example "30, 11".
        even.setValue("android_version", Build.VERSION.SDK_INT + ", " + Build.VERSION.RELEASE);
        even.setValue("initial_gps_state", initialGpsState);
        even.setValue("initial_network_state", initialNetworkState);

        // The final states start at "OFF" again and are read fresh, so comparing them with the
        // initial fields shows whether a provider was switched on while this screen was open.
        String finalGpsState = "OFF";
        String finalNetworkState = "OFF";

        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            if (service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                finalGpsState = "ON";
            }
        }catch (Exception e) {}

        try {
            if (service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                finalNetworkState = "ON";
            }
        }catch (Exception e) {}

        even.setValue("final_gps_state", finalGpsState);
        even.setValue("final_network_state", finalNetworkState);

        super.onDestroy();
    }

    @Override
    public void setupContextualSettings() {

    }
}
