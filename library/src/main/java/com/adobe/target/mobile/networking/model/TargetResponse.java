package com.adobe.target.mobile.networking.model;

import android.support.annotation.Keep;

import java.util.List;

/**
 * Embodies the delivery response defined in the JSON payload; the HTTP status is set by the
 * client.
 */
@Keep
public class TargetResponse {

    /**
     * Not part of the JSON; -1 when no status was received.
     */
    private transient int responseCode;
    private ViewDeliveryId id;
    private String edgeHost;
    private Prefetch prefetch;
    private List<NotificationErrors> notificationErrors;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public ViewDeliveryId getId() {
        return id;
    }

    public String getEdgeHost() {
        return edgeHost;
    }

    public Prefetch getPrefetch() {
        return prefetch;
    }

    /**
     * Null when every notification was logged.
     */
    public List<NotificationErrors> getNotificationErrors() {
        return notificationErrors;
    }
}
