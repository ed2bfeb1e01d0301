/*
 * Adds static helpers on top of the shared ViewUtils: colour picking for charts and themes,
 * applying a bundled font to tab labels, and mapping signal strength to bar icons.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvotec.consumer.R;

public class ViewUtils extends com.jalvotec.android.common.utils.ViewUtils
{
    /**
     * Uses the same weighted-luma test as TitleBarView: white gives darkness 0, black gives 1, and
     * 0.5 or more counts as dark.
     */
    public static boolean isColorDark(int color){
        double darkness = 1-(0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
        if(darkness<0.5){
            return false; // It's a light color
        }else{
            return true; // It's a dark color
        }
    }

    public static int getLastColor () {
        return Color.HSVToColor(new float[]{360.0f, 1f, 0.87f});
    }

    /**
     * Spreads i around the hue circle and offsets it by the golden-ratio fraction; with length 4,
     * i = 0 gives hue 222.5 and i = 1 gives 312.5.
     */
    public static int getNonNumericColor (int i, int length) {
        final float hue = ((float)i/length + 0.618033988749895f) % 1 * 360;
        return Color.HSVToColor(new float[]{hue, 0.8f, 0.95f});
    }
    /**
     * Maps i linearly from [min, max] to a hue between 150 and 360; with min 0 and max 10, i = 5
     * gives hue 255. Equal bounds return hue 230 instead of dividing by zero.
     */
    public static int getNumericColor (double i, double min, double max) {

        if (min == max) {
            return Color.HSVToColor(new float[]{230.0f, 1f, 0.87f});
        }

        final float hue = ((float)((i - min) / (max - min)) * 210) + 150;
        return Color.HSVToColor(new float[]{hue, 1f, 0.87f});

    }

    /**
     * Expects the tab layout's first child to hold the tabs, each of them a ViewGroup; every
     * TextView directly inside a tab gets the font, which is loaded from assets on each call.
     */
    public static void changeTabsFont(Context context, TabLayout tabLayout) {

        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Nexa-Bold.otf");

        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(font);
                }
            }
        }
    }

    public static int getNullColor() {
        return Color.DKGRAY;
    }

    /**
     * The thresholds are strict: -65 gives three bars, -60 also falls to three bars, and -100
     * gives zero bars.
     */
    public static int getOnboardingRSSIImage(int rssi) {
        if (rssi > -60) {
            return R.drawable.onboarding_connections_bar_4;
        } else if (rssi > -70) {
            return R.drawable.onboarding_connections_bars_3;
        } else if (rssi > -80) {
            return R.drawable.onboarding_connections_bars_2;
        } else if (rssi > -100) {
            return R.drawable.onboarding_connections_bars_1;
            } else {
                    return R.drawable.onboarding_connections_bars_0;
                }
    }

    /**
     * Uses the same thresholds as getOnboardingRSSIImage but returns the settings icons.
     */
    public static int getRSSIImage(int rssi) {
        if (rssi > -60) {
            return R.drawable.settings_connection4;
        } else if (rssi > -70) {
            return R.drawable.settings_connection3;
        } else if (rssi > -80) {
            return R.drawable.settings_connection2;
        } else if (rssi > -100) {
            return R.drawable.settings_connection1;
        } else {
            return R.drawable.settings_connection0;
        }
    }


}
