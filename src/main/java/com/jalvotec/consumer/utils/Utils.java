package com.jalvotec.consumer.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import com.jalvotec.consumer.activities.SplashScreenActivity;

import java.io.ByteArrayOutputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * App-wide helpers: logging out, e-mail checks, the phone's MAC address and images for upload.
 */
public class Utils {

    /**
     * Ends the session: the token and the user id are removed and the next start is marked as
     * following a logout. The current screen stays where it is.
     */
    public static void performLogoutWithoutRestart(Context context) {
        Prefs prefs = new Prefs(context);
        prefs.setToken(null);
        prefs.clearUserInfo();
        prefs.setJustLoggedOut(true);
        new AnalyticsPrefs(context).setLastSessionLoggedIn(false);
    }

    /**
     * Logs out and restarts the app from the splash screen in a fresh task, so every open screen
     * closes and, with no token, the splash screen leads to the login screen. The chosen server is
     * kept.
     */
    public static void performLogout(Context context) {
        performLogoutWithoutRestart(context);
        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.putExtra("reset_cloud", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The Wi-Fi interface's hardware address as "AA:BB:CC:DD:EE:FF", or an empty string when the
     * system does not expose it.
     */
    public static String getMACAddress(Context context) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(networkInterface.getName())) {
                    continue;
                }
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    return "";
                }
                StringBuilder builder = new StringBuilder();
                for (byte b : mac) {
                    if (builder.length() > 0) {
                        builder.append(':');
                    }
                    builder.append(String.format("%02X", b));
                }
                return builder.toString();
            }
        } catch (SocketException | NullPointerException e) {
            // no interfaces to list
        }
        return "";
    }

    /**
     * The bitmap compressed in the given format and quality, as base64 with the given Base64
     * flags.
     */
    public static String encodeTobase64(Bitmap image, Bitmap.CompressFormat format, int quality, int flags) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(format, quality, stream);
        return Base64.encodeToString(stream.toByteArray(), flags);
    }

    /**
     * Rotates the bitmap by the given degrees and scales it down to the upload size.
     */
    public static Bitmap scaleBitmapToServer(Bitmap image, int rotation) {
        return ImageUtils.scaleBitmapToServer(image, rotation);
    }
}
