/*
 * Shows a help screen whose link opens the online help page in a browser, and collects
 * location-provider details for analytics. The GPS and network provider states are read as "ON" or
 * "OFF" strings in onCreate and read again in onDestroy. During teardown both pairs of states,
 * together with the Android version, are set on a single analytics event.
 */
package com.jalvotec.consumer.activities;

import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.jalvotec.common.widgets.LinkableTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

public class ScioNotListedActivity extends BaseScioAwareActivity{

    /**
     * Both fields start as "OFF", so a failed provider query leaves that value in place.
     */
    private String initialGpsState  = "OFF";
    private String initialNetworkState = "OFF";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scio_not_listed);
        handleOnlineHelpText();

        // Each provider is queried in its own try block, so a failure on GPS still lets the
        // network state be read.
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            if (service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                initialGpsState = "ON";
            } else {
                initialGpsState = "OFF";
            }
        } catch (Exception e) {
            // do nothing.. worst case we keep the default: OFF
        }

        try {
            if (service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                initialNetworkState = "ON";
            } else {
                initialNetworkState = "OFF";
            }
        } catch (Exception e) {
            // do nothing.. worst case we keep the default: OFF
        }
    }

    @Override
    protected void onDestroy() {
        BaseAnalyticsEvent event = new BaseAnalyticsEvent("My SCiO not listed");
        // Combines the API level and the release name, for example "30, 11".
        event.setValue("android_version", (Build.VERSION.SDK_INT + ", " + Build.VERSION.RELEASE));
        event.setValue("initial_gps_state", initialGpsState);
        event.setValue("initial_network_state", initialNetworkState);

        // The states are read again at teardown, so the event carries the state on entry and the
        // state on exit, and the two can be compared.
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        String finalGpsState  = "OFF";
        String finalNetworkState = "OFF";
        try {
            if (service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                finalGpsState = "ON";
            } else {
                finalGpsState = "OFF";
            }
        } catch (Exception e) {
            // do nothing.. worst case we keep the default: OFF
        }

        try {
            if (service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                finalNetworkState = "ON";
            } else {
                finalNetworkState = "OFF";
            }
        } catch (Exception e) {
            // do nothing.. worst case we keep the default: OFF
        }

        event.setValue("final_gps_state", finalGpsState);
        event.setValue("final_network_state", finalNetworkState);
        super.onDestroy();
    }

    private void handleOnlineHelpText() {
        LinkableTextView txtLinkToInfo = (LinkableTextView) viewById(R.id.txtLinkToInfo);
        // The action text is shown in the onboarding link colour. Tapping it launches an
        // ACTION_VIEW intent for the help URL taken from string resources.
        txtLinkToInfo.setActionText(getString(R.string.scio_not_listed_try_help_link), getResources().getColor(R.color.onboarding_link), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browseIntent = new Intent(Intent.ACTION_VIEW , Uri.parse(getString(R.string.online_help_link)));
                startActivity(browseIntent);
            }
        });
    }
}
