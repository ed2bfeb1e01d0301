/*
 * Declares what an analytics provider offers: setup with a Context, location updates, event
 * tagging with or without a duration, and hooks for activity resume, pause and stop.
 */
package com.jalvotec.consumer.analytics.analytics;

import android.content.Context;
import android.location.Location;

import com.jalvotec.consumer.activities.BaseActivity;

public interface IAnalyticsProvider {
    void integrate(Context context);
    void setLocation(Location location);
    void tagEvent(Context context, BaseAnalyticsEvent event);
    void tagEvent(Context context, BaseAnalyticsEvent event, int duration);
    void onResume(BaseActivity activity, IAnalyticsScreen screenName);
    void onPause(BaseActivity activity);
    void onStop(BaseActivity activity);
}
