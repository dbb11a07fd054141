/*
 * Holds the type, selector and event token of one UI event record, built from JSON by fromJson,
 * with isClick telling whether the type is the click event type.
 */
package com.adobe.target.mobile;

/**
 * This keeps track of event properties from ui messages
 */
class EventRecord {
    //type of event
    private String type;
    //selector of event
    private String selector;
    //eventToken of the event
    private String eventToken;

    String getEventToken() {
        return eventToken;
    }

    String getSelector() {
        return selector;
    }

    void setEventToken(String eventToken) {
        this.eventToken = eventToken;
    }

    void setSelector(String selector) {
        this.selector = selector;
    }

    void setType(String type) {
        this.type = type;
    }

    /**
     * Compares the stored type string, which fromJson sets to null when the record has no "type".
     */
    boolean isClick() {
        return type.equals(EventTypes.EventType.CLICK.getValue());
    }

    /**
     * Returns null for an empty object; each missing field is left null.
     */
    static EventRecord fromJson(JsonModel.JsonObject record) {
        if (TargetUtils.isEmptyObject(record)) {
            return null;
        }

        EventRecord eventRecord = new EventRecord();

        eventRecord.setType(record.optString("type", null));
        eventRecord.setEventToken(record.optString("eventToken", null));
        eventRecord.setSelector(record.optString("selector", null));

        return eventRecord;
    }
}
