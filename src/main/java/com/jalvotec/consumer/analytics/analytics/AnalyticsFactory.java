/*
 * Shares one CoolaDataAnalytics, created at class load, with every caller of getProvider.
 */
package com.jalvotec.consumer.analytics.analytics;

public class AnalyticsFactory {
    private static CoolaDataAnalytics analyticsProvider = new CoolaDataAnalytics();

    public static CoolaDataAnalytics getProvider() {
        return analyticsProvider;
    }

}
