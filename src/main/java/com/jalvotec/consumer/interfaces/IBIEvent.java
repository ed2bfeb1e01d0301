/*
 * Contract for objects that are handed an analytics event to apply results to.
 */
package com.jalvotec.consumer.interfaces;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

public interface IBIEvent {
    public void applyResultBI(BaseAnalyticsEvent biEvent);
}
