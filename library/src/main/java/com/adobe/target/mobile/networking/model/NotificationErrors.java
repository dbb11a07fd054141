/*
 * Holds one error about a notification: an error code, the notified request id and the events
 * involved, each read and written through plain accessors.
 */
package com.adobe.target.mobile.networking.model;

import android.support.annotation.Keep;

import java.util.List;

@Keep
class NotificationErrors {
    private String errorCode;
    private String notifiedRequestId;
    private List<NotificationsEvent> events;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getNotifiedRequestId() {
        return notifiedRequestId;
    }

    public void setNotifiedRequestId(String notifiedRequestId) {
        this.notifiedRequestId = notifiedRequestId;
    }

    public List<NotificationsEvent> getEvents() {
        return events;
    }

    public void setEvents(List<NotificationsEvent> events) {
        this.events = events;
    }
}
