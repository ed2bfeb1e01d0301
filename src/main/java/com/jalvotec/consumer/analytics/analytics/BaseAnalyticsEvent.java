/*
 * Carries an analytics event as a name plus a map of property values. The event is built either
 * through a constructor or through chained setters that each return the same event.
 */
package com.jalvotec.consumer.analytics.analytics;

import java.util.HashMap;
import java.util.Map;

public class BaseAnalyticsEvent {

    private String name;
    /**
     * Starts as an empty HashMap. The two-argument constructor replaces it with the caller's map,
     * so later setValue calls write into that caller's map.
     */
    private Map<String, Object> values = new HashMap<>();

    public BaseAnalyticsEvent() {

    }

    public BaseAnalyticsEvent(String name) {
        this.name = name;
    }

    public BaseAnalyticsEvent(String name, Map<String, Object> values) {
        this.name = name;
        this.values = values;
    }

    public BaseAnalyticsEvent setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public BaseAnalyticsEvent setValue(String key, String value) {
        values.put(key, value);
        return this;
    }

    /**
     * Numeric overloads store the String.valueOf form, so setValue(key, 3) stores "3". Every value
     * added through setValue is therefore a String.
     */
    public BaseAnalyticsEvent setValue(String key, float value) {
        values.put(key, String.valueOf(value));
        return this;
    }

    public BaseAnalyticsEvent setValue(String key, double value) {
        values.put(key, String.valueOf(value));
        return this;
    }

    public BaseAnalyticsEvent setValue(String key, int value) {
        values.put(key, String.valueOf(value));
        return this;
    }

    public BaseAnalyticsEvent setValue(String key, long value) {
        values.put(key, String.valueOf(value));
        return this;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "BaseAnalyticsEvent{" +
                "name='" + name + '\'' +
                ", values=" + values +
                '}';
    }
}
