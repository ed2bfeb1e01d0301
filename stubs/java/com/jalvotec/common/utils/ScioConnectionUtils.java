// Stand-in for the maker's common library: connection-problem banners (Bluetooth off, device
// not connected, no location permission) shown inside a container layout. Views are built in code.
package com.jalvotec.common.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ScioConnectionUtils {

    private static final int BANNER_COLOR = Color.rgb(0xE5, 0x39, 0x35);

    public static void resetErrorView(final Activity activity, final LinearLayout container) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                container.removeAllViews();
            }
        });
    }

    /**
     * Device not connected. deviceName may be null; a tap opens target (when given).
     */
    public static void showNoScioError(final Activity activity, final LinearLayout container, final String deviceName, final Class<?> target) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = StringUtils.isEmpty(deviceName)
                        ? "Device not connected. Tap to connect."
                        : deviceName.trim() + " is not connected. Tap to connect.";
                show(activity, container, text, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (target != null) {
                            container.removeAllViews();
                            activity.startActivity(new Intent(activity, target));
                        }
                    }
                });
            }
        });
    }

    public static void showNoBlueToothError(Activity activity, LinearLayout container, String deviceName) {
        showNoBlueToothError(activity, container, deviceName, null, null);
    }

    public static void showNoBlueToothError(Activity activity, LinearLayout container, String deviceName, Class<?> target) {
        showNoBlueToothError(activity, container, deviceName, target, null);
    }

    public static void showNoBlueToothError(Activity activity, LinearLayout container, String deviceName, Runnable onEnable) {
        showNoBlueToothError(activity, container, deviceName, null, onEnable);
    }

    /**
     * Bluetooth is off. A tap asks the system to turn it on; with a target the banner then
     * becomes the not-connected one, and onEnable runs.
     */
    private static void showNoBlueToothError(final Activity activity, final LinearLayout container, final String deviceName, final Class<?> target, final Runnable onEnable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(activity, container, "Bluetooth is off. Tap to turn it on.", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        container.removeAllViews();
                        if (target != null) {
                            showNoScioError(activity, container, deviceName, target);
                        }
                        if (onEnable != null) {
                            onEnable.run();
                        }
                        try {
                            activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                        } catch (RuntimeException e) {
                            // no Bluetooth, or not allowed to ask
                        }
                    }
                });
            }
        });
    }

    /**
     * Location permission missing; a tap opens the app's settings page.
     */
    public static void showNoLocationPermission(final Activity activity, final LinearLayout container) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(activity, container, "Location permission is needed to find your device. Tap to open settings.", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        container.removeAllViews();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                        try {
                            activity.startActivity(intent);
                        } catch (RuntimeException e) {
                            // no settings screen
                        }
                    }
                });
            }
        });
    }

    private static void show(Activity activity, LinearLayout container, String text, View.OnClickListener onClick) {
        container.removeAllViews();
        int pad = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        TextView banner = new TextView(activity);
        banner.setText(text);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(BANNER_COLOR);
        banner.setGravity(Gravity.CENTER);
        banner.setPadding(pad, pad, pad, pad);
        banner.setOnClickListener(onClick);
        container.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setVisibility(View.VISIBLE);
    }
}
