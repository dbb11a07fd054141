package com.adobe.target.mobile.listener;

import android.support.annotation.Keep;
import android.util.Log;

import com.adobe.marketing.mobile.Event;
import com.adobe.marketing.mobile.Extension;
import com.adobe.marketing.mobile.ExtensionApi;
import com.adobe.marketing.mobile.ExtensionError;
import com.adobe.marketing.mobile.ExtensionErrorCallback;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.target.mobile.preferences.TargetPreferences;
import com.adobe.target.mobile.TargetKeys;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to be used for TargetVEC extensions for a particular application.
 */
@Keep
public class TargetVECExtension extends Extension {
    private static final String TAG = TargetVECExtension.class.getName();

    /**
     * Shared by all listener registrations and by dispatchAnalyticsEvent; it only logs, so failed
     * registrations or dispatches are not retried.
     */
    private static final ExtensionErrorCallback<ExtensionError> errorHandler = new ExtensionErrorCallback<ExtensionError>() {
        @Override
        public void error(final ExtensionError extensionError) {
            Log.e(TAG, String.format("An etension error has occurred: %s %s", extensionError.getErrorCode(), extensionError.getErrorName()));
        }
    };

    /**
     * Initialize the TargetVECExtension with the {@link ExtensionApi}.
     */
    public TargetVECExtension(ExtensionApi api) {
        super(api);

        Log.d(TAG, "Extension Registered successfully.");

        // register the event listeners offered by this extension
        // (with a local config too: the configuration event brings the other settings, privacy)
        registerConfigurationEventListener();

        // Every registration uses TargetVECEventListener; it is told apart only by event type and
        // source.
        registerLifeCycleEventListener();
        registerIdentityEventListener();
        registerAnalyticsEventListener();
        registerTargetEventListener();
    }

    /**
     * Extension's name
     *
     * @return String containing the name of this extension
     */
    @Override
    public String getName() {
        return "TargetVECExtension";
    }

    /**
     * Extension's version
     *
     * @return String containing the version of this extension
     */
    @Override
    public final String getVersion() {
        return "1.0";
    }

    /**
     * This method is invoked when this extension has been unregistered by the Mobile SDK
     */
    @Override
    public void onUnregistered() {
        Log.d(TAG, "Extension unregistered successfully");
    }

    /**
     * Registers a listener with the SDK in order for the TargetVECExtension be aware of
     * Configuration event(s) that have this eventType and eventSource.
     */
    private void registerConfigurationEventListener() {
        getApi().registerEventListener(
                TargetKeys.EventType.CONFIGURATION.getValue(),
                TargetKeys.EventSource.RESPONSE_CONTENT.getValue(),
                TargetVECEventListener.class,
                errorHandler);
    }

    /**
     * Registers a listener with the SDK in order for the TargetVECExtension be aware of
     * lifecycle event(s) that have this eventType and eventSource.
     *
     */
    private void registerLifeCycleEventListener() {
        getApi().registerEventListener(
                TargetKeys.EventType.LIFECYCLE.getValue(),
                TargetKeys.EventSource.RESPONSE_CONTENT.getValue(),
                TargetVECEventListener.class,
        errorHandler);
    }

    /**
     * Registers a listener with the SDK in order for the TargetVECExtension be aware of
     * identity event(s) that have this eventType and eventSource.
     *
     */
    private void registerIdentityEventListener() {
        getApi().registerEventListener(
                TargetKeys.EventType.IDENTITY.getValue(),
                TargetKeys.EventSource.RESPONSE_IDENTITY.getValue(),
                 TargetVECEventListener.class,
                errorHandler);
    }

    /**
     * Registers a listener with the SDK in order for the TargetVECExtension be aware of
     * Analytics event(s) that have this eventType and eventSource.
     */
    private void registerAnalyticsEventListener() {
        getApi().registerEventListener(
                TargetKeys.EventType.ANALYTICS.getValue(),
                TargetKeys.EventSource.RESPONSE_CONTENT.getValue(),
                TargetVECEventListener.class,
                errorHandler);
    }

    /**
     * Dispatches an Analytics-for-Target request event carrying the given context data.
     *
     * @param contextData context data to send with the event; nothing is dispatched when null or empty
     */
    public static void dispatchAnalyticsEvent(final Map<String, String> contextData) {
        // Returns without dispatching, so no empty analytics event is sent.
        if (contextData == null || contextData.isEmpty() ) {
            return;
        }

        final Map<String, Object> eventData = new HashMap<>();
        eventData.put(TargetKeys.ActionKey.ACTION.getValue(), "AnalyticsForTarget");
        // Stored as a Boolean, not a String, in the event data.
        eventData.put(TargetKeys.ActionKey.TRACK_INTERNAL.getValue(), true);
        eventData.put(TargetKeys.ActionKey.CONTEXT_DATA.getValue(), contextData);

        final Event analyticsForTargetEvent = new Event.Builder("AnalyticsForTargetRequest",
                TargetKeys.EventType.ANALYTICS.getValue(),
                TargetKeys.EventSource.REQUEST_CONTENT.getValue())
                .setEventData(eventData)
                .build();
        MobileCore.dispatchEvent(analyticsForTargetEvent, errorHandler);
    }

    /**
     * Registers a listener with the SDK in order for the TargetVECExtension be aware of
     * Target event(s) that have this eventType and eventSource.
     */
    private void registerTargetEventListener() {
        // Target events are registered with the identity-response source, not response content.
        getApi().registerEventListener(
                TargetKeys.EventType.TARGET.getValue(),
                TargetKeys.EventSource.RESPONSE_IDENTITY.getValue(),
                TargetVECEventListener.class,
                errorHandler);
    }

}
