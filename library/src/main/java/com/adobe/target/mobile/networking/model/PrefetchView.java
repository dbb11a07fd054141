/*
 * Holds one view of the delivery response as read from its JSON; only name and key can be changed
 * afterwards. Each getter returns its field itself, so changes to a returned list or map change
 * this view.
 */
package com.adobe.target.mobile.networking.model;

import android.support.annotation.Keep;

import java.util.List;
import java.util.Map;

/**
 * A prefetched view of the delivery response.
 */
@Keep
public class PrefetchView {
    private String name;
    private String key;
    private String id;
    private String state;
    private List<ViewOption> options;
    private List<ViewMetric> metrics;
    /**
     * Two levels of string keys over string values, as read from the response.
     */
    private Map<String, Map<String, String>> analytics;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public String getState() {
        return state;
    }

    public List<ViewOption> getOptions() {
        return options;
    }

    public List<ViewMetric> getMetrics() {
        return metrics;
    }

    public Map<String, Map<String, String>> getAnalytics() {
        return analytics;
    }
}
