/*
 * Lets a screen supply the name under which analytics report it.
 */
package com.jalvotec.consumer.analytics.analytics;

public interface IAnalyticsScreen {

    String getAnalyticsScreenName();

}
