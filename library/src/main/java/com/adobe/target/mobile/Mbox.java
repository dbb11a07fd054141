/*
 * Builds an mbox from one JSON object of the server response. parse reads the scalar fields as
 * strings, then turns the "options", "metrics" and "analytics" entries into a list of
 * ActionResponse, a list of EventRecord and a map of string maps. The accessors only hold the
 * parsed values, except that the name is stored and returned in lower case.
 */
package com.adobe.target.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An mbox parsed from the server response, with its options, metrics and analytics.
 */
class Mbox {
    private String id;
    private String name;
    private String key;
    private String state;
    private List<ActionResponse> options;
    private List<EventRecord> metrics;
    private Map<String, Map<String, String>> analytics;

    String getId() {
        return id;
    }
    void setId(String id) {
        this.id = id;
    }
    String getName() {
        // An mbox without a "name" has a null name, which callers treat as invalid.
        return name == null ? null : name.toLowerCase();
    }
    /**
     * Lower-casing here as well as in getName means "HomeBanner" is stored as "homebanner", so
     * comparisons against the stored name ignore the case the server sent.
     */
    void setName(String name) {
        this.name = name == null ? null : name.toLowerCase();
    }
    String getKey() {
        return key;
    }
    void setKey(String key) {
        this.key = key;
    }
    String getState() {
        return state;
    }
    void setState(String state) {
        this.state = state;
    }
    List<ActionResponse> getOptions() {
        return options;
    }
    void setOptions(List<ActionResponse> options) {
        this.options = options;
    }
    List<EventRecord> getMetrics() {
        return metrics;
    }
    void setMetrics(List<EventRecord> metrics) {
        this.metrics = metrics;
    }
    Map<String, Map<String, String>> getAnalytics() {
        return analytics;
    }
    void setAnalytics(Map<String, Map<String, String>> analytics) {
        this.analytics = analytics;
    }

    /**
     * Returns null for an empty object or a missing adapter; otherwise string keys that are absent
     * are left null.
     */
    static Mbox parse(JsonModel.JsonObject mboxObject, JsonModel jsonAdapter) {
        if (TargetUtils.isEmptyObject(mboxObject) || jsonAdapter == null) {
            return null;
        }

        final Mbox mbox = new Mbox();
        mbox.setId(mboxObject.optString("id", null));
        mbox.setName(mboxObject.optString("name", null));
        mbox.setKey(mboxObject.optString("key", null));
        mbox.setState(mboxObject.optString("state", null));

        // A present key yields a list, empty when the array has no entries, while an absent key
        // leaves options null, so null and an empty list mean different things to callers.
        if (mboxObject.opt("options") != null) {
            JsonModel.JsonArray optionsJsonArray = mboxObject.optJsonArray("options");
            List<ActionResponse> actionResponseList = new ArrayList<ActionResponse>();

            if (!TargetUtils.isEmptyArray(optionsJsonArray)) {
                int optionsArrayLength = optionsJsonArray.length();
                for (int i = 0; i < optionsArrayLength; i++) {
                    actionResponseList.add(ActionResponse.fromJson(optionsJsonArray.getJsonObject(i), jsonAdapter));
                }
            }

            mbox.setOptions(actionResponseList);
        }

        // Same rule as for options: a present key gives a list, possibly empty, and an absent key
        // leaves metrics null.
        if (mboxObject.opt("metrics") != null) {
            JsonModel.JsonArray metricArray = mboxObject.optJsonArray("metrics");
            List<EventRecord> eventRecords = new ArrayList<EventRecord>();

            if (!TargetUtils.isEmptyArray(metricArray)) {
                int metricArrayLength = metricArray.length();
                for (int i = 0; i < metricArrayLength; i++) {
                    eventRecords.add(EventRecord.fromJson(metricArray.getJsonObject(i)));
                }
            }

            mbox.setMetrics(eventRecords);
        }

        // Only analytics entries whose value is itself a JSON object are kept, each converted to a
        // string map; for {"a": {...}, "b": "x"} the result holds just "a".
        if (mboxObject.opt("analytics") != null) {
            JsonModel.JsonObject analyticsObject = mboxObject.optJsonObject("analytics");
            Map<String, Map<String, String>> analyticsRecord = new HashMap<String, Map<String, String>>();

            if (!TargetUtils.isEmptyObject(analyticsObject)) {
                Iterator<String> keys = analyticsObject.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = analyticsObject.get(key);

                    if (value instanceof JsonModel.JsonObject) {
                        JsonModel.JsonObject eventObject = (JsonModel.JsonObject) value;
                        analyticsRecord.put(key, jsonAdapter.toStringMap(eventObject));
                    }
                }

            }

            mbox.setAnalytics(analyticsRecord);
        }

        return mbox;
    }
}
