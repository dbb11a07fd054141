package com.adobe.target.mobile.networking.model;

import android.support.annotation.Keep;

/**
 * A notification event that failed to log, as listed in {@link NotificationErrors}.
 */
@Keep
class NotificationsEvent {
    private String id;
}
