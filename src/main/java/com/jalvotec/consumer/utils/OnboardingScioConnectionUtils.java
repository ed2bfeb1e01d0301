/*
 * Swaps an error panel inside a caller-supplied ViewGroup during onboarding: each show method
 * first empties the group, then adds one new view. The no-Bluetooth view's enableBT button clears
 * the panel, optionally chains to showNoScioError and to an optional Runnable, then passes true to
 * BLEUtils.setBluetooth. showNoScioError picks a no-Scio view or a searching view by whether a
 * device name was given, and either view can launch an Activity class and then clear itself. The
 * shorter showNoBlueToothError overloads all funnel into the five-argument one, passing null for
 * the Class or Runnable they omit.
 */
package com.jalvotec.consumer.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.widgets.OnboardingNoBlueToothView;
import com.jalvotec.consumer.widgets.OnboardingNoScioView;
import com.jalvotec.consumer.widgets.OnboardingSearchingForScioView;

public class OnboardingScioConnectionUtils {


    /**
     * Removal is posted through runOnUiThread so callers on any thread may use it; on the UI
     * thread it runs at once, which lets the show methods clear the group and then add to it in
     * that order.
     */
    public static void resetErrorView(final Activity context, final ViewGroup actionParentLayout) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionParentLayout.removeAllViews();
            }
        });
    }

    /**
     * @param actionLayout       device name; when not empty the searching for Scio UI is shown, otherwise no scio
     */
    public static void showNoScioError(final Activity context, final ViewGroup actionParentLayout, final String actionLayout, final Class clazz) {
        // The whole body runs on the UI thread, so the nested reset executes immediately, before
        // the new view is added, and the group ends up holding only that view.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetErrorView(context, actionParentLayout);

                // An empty name selects the no-Scio view; any other value, e.g. "Scio-1", selects
                // the searching view labelled with that name.
                if (StringUtils.isEmpty(actionLayout)) {

                    // show NoScioView
                    OnboardingNoScioView view = new OnboardingNoScioView(context);
                    // Without a target class the view gets no click listener and stays until the
                    // next reset or show call.
                    if (clazz != null) {
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                context.startActivity(new Intent(context, clazz));
                                // Clearing after startActivity removes the panel, so it is not
                                // still shown when this activity is visible again.
                                resetErrorView(context, actionParentLayout);
                            }
                        });
                    }
                    actionParentLayout.addView(view);

                } else {

                    // show searching for Scio
                    OnboardingSearchingForScioView view = new OnboardingSearchingForScioView(context);
                    view.setScioName(actionLayout);
                    if (clazz != null) {
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                context.startActivity(new Intent(context, clazz));
                                resetErrorView(context, actionParentLayout);
                            }
                        });
                    }
                    actionParentLayout.addView(view);

                }

            }
        });
    }

    /**
     * These overloads differ only in which of Class and Runnable they pass as null.
     */
    public static void showNoBlueToothError(Activity context, ViewGroup actionParentLayout, String actionLayout, Class clazz) {
        showNoBlueToothError(context, actionParentLayout, actionLayout, clazz, null);
    }

    public static void showNoBlueToothError(final Activity context, final ViewGroup actionParentLayout, final String actionLayout, final Runnable runnable) {
        showNoBlueToothError(context, actionParentLayout, actionLayout, null, runnable);
    }

    public static void showNoBlueToothError(Activity context, ViewGroup actionParentLayout, String actionLayout) {
        showNoBlueToothError(context, actionParentLayout, actionLayout, null, null);
    }

    /**
     * show no bluetooth view and then
     * when Clicking the enableBT show {@link OnboardingScioConnectionUtils#showNoScioError(Activity, ViewGroup, String, Class)}
     */
    public static void showNoBlueToothError(final Activity context, final ViewGroup actionParentLayout, final String actionLayout, final Class clazz, final Runnable runnable) {

        // When called on the UI thread the reset runs at once, so the old panel is gone before the
        // no-Bluetooth view is added below.
        resetErrorView(context, actionParentLayout);

        OnboardingNoBlueToothView view = new OnboardingNoBlueToothView(context);
        view.findViewById(R.id.enableBT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks clear the panel first, then showNoScioError may refill it, then the
                // Runnable runs, and setBluetooth(true) comes last; with both Class and Runnable
                // null a click only clears the panel and calls setBluetooth.
                resetErrorView(context, actionParentLayout);

                if (clazz != null) {
                    showNoScioError(context, actionParentLayout, actionLayout, clazz);
                }

                if (runnable != null) {
                    runnable.run();
                }

                BLEUtils.setBluetooth(true);
            }
        });
        actionParentLayout.addView(view);
    }
}
