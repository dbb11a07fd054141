/*
 * Registers TargetVECEventListener for configuration, lifecycle, identity, analytics and Target
 * events when the extension is built. It also provides static helpers that send prefetch, view
 * notification and analytics requests through MobileCore. The constructor makes six registrations,
 * because Target events are heard on both the identity and content response sources. Each helper
 * builds a data map, wraps it in an Event and dispatches it, and every registration and dispatch
 * error goes to one shared callback that logs its code and name. Prefetch parameters and the
 * property token are read from the AuthoringConfig singleton that the listener fills.
 */
package com.adobe.target.mobile;

import com.adobe.marketing.mobile.Event;
import com.adobe.marketing.mobile.Extension;
import com.adobe.marketing.mobile.ExtensionApi;
import com.adobe.marketing.mobile.ExtensionError;
import com.adobe.marketing.mobile.ExtensionErrorCallback;
import com.adobe.marketing.mobile.MobileCore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TargetVECExtension extends Extension {

    /**
     * Shared by every registration and dispatch in this class. It only logs, so a failed
     * registration or dispatch is neither retried nor reported to callers.
     */
    private static final ExtensionErrorCallback<ExtensionError> errorHandler = new ExtensionErrorCallback<ExtensionError>() {
        @Override
        public void error(final ExtensionError error) {
            Logger.error(TargetConstants.TAG, String.format("An extension error has occurred: %s %s", error.getErrorCode(), error.getErrorName()));
        }
    };

    /**
     * {@inheritDoc}
     *
     * @param extensionApi {@link ExtensionApi} wrapper object from mobile core
     */
    public TargetVECExtension(final ExtensionApi extensionApi) {
        super(extensionApi);
        Logger.info(TargetConstants.TAG, "Extension Registered successfully.");

        // Each registration names the same listener class; which handler runs is decided later
        // from the event type in TargetVECEventListener.hear.
        registerConfigurationEventListener();
        registerLifeCycleEventListener();
        registerIdentityEventListener();
        registerAnalyticsEventListener();
        registerTargetEventListener();
    }

    /**
     * {@inheritDoc}
     *
     * @return The name of the extension
     */
    @Override
    public String getName() {
        // Name by which mobile core identifies this extension.
        return "TargetVECExtension";
    }

    /**
     * {@inheritDoc}
     *
     * @return The version of the extension
     */
    @Override
    public final String getVersion() {
        return "1.0";
    }

    @Override
    public void onUnregistered() {
        Logger.info(TargetConstants.TAG, "Extension unregistered successfully");
    }

    /**
     * Registers the Configuration Event Listener with the {@link TargetVECEventListener} class
     */
    private void registerConfigurationEventListener() {
        getApi().registerEventListener(TargetKeys.EventType.CONFIGURATION.getValue(), TargetKeys.EventSource.RESPONSE_CONTENT.getValue(), TargetVECEventListener.class, errorHandler);
    }

    /**
     * Registers the Lifecycle Event Listener with the {@link TargetVECEventListener} class
     */
    private void registerLifeCycleEventListener() {
        getApi().registerEventListener(TargetKeys.EventType.LIFECYCLE.getValue(), TargetKeys.EventSource.RESPONSE_CONTENT.getValue(), TargetVECEventListener.class, errorHandler);
    }

    /**
     * Registers the Identity Event Listener with the {@link TargetVECEventListener} class
     */
    private void registerIdentityEventListener() {
        // Identity events are heard on the identity response source, not on the content source
        // used for the other types.
        getApi().registerEventListener(TargetKeys.EventType.IDENTITY.getValue(), TargetKeys.EventSource.RESPONSE_IDENTITY.getValue(), TargetVECEventListener.class, errorHandler);
    }

    /**
     * Registers the Analytics Event Listener with the {@link TargetVECEventListener} class
     */
    private void registerAnalyticsEventListener() {
        getApi().registerEventListener(TargetKeys.EventType.ANALYTICS.getValue(), TargetKeys.EventSource.RESPONSE_CONTENT.getValue(), TargetVECEventListener.class, errorHandler);
    }

    /**
     * Registers the TargetEvent Listener with the {@link TargetVECEventListener} class
     */
    private void registerTargetEventListener() {

        // Target events are heard on both sources, and the listener then keeps only
        // TargetViewPrefetchResponse and TargetPreviewLifecycle by event name.
        getApi().registerEventListener(TargetKeys.EventType.TARGET.getValue(), TargetKeys.EventSource.RESPONSE_IDENTITY.getValue(), TargetVECEventListener.class, errorHandler);

        getApi().registerEventListener(TargetKeys.EventType.TARGET.getValue(), TargetKeys.EventSource.RESPONSE_CONTENT.getValue(), TargetVECEventListener.class, errorHandler);
    }

    /**
     * Dispatches a TargetViewPrefetchRequest event
     *
     * @param isCacheOnly - whether to prefetch locations on server or just to cache
     */
    static void dispatchPrefetchRequestEvent(final boolean isCacheOnly) {

        final Map<String, Object> contextData = new HashMap<>();

        final TargetParameters parameters = TargetParameterMapper.buildGlobalParameters(AuthoringConfig.getInstance(), false);

        if (parameters != null) {

            // Mbox and profile parameters are added only when non-empty, and order and product
            // only when they carry an id, so absent parts leave no key at all.
            if (parameters.getParameters() != null && parameters.getParameters().size() > 0) {
                contextData.put(TargetKeys.ResponseKey.MBOX_PARAMETERS.getValue(), parameters.getParameters());
            }

            if (parameters.getProfileParameters() != null && parameters.getProfileParameters().size() > 0) {
                contextData.put(TargetKeys.ResponseKey.PROFILE_PARAMETERS.getValue(), parameters.getProfileParameters());
            }

            if (parameters.getOrder() != null && parameters.getOrder().getId() != null) {
                contextData.put(TargetKeys.ResponseKey.ORDER_PARAMETERS.getValue(), TargetParameterMapper.orderToMap(parameters.getOrder()));
            }

            if (parameters.getProduct() != null && parameters.getProduct().getId() != null) {
                contextData.put(TargetKeys.ResponseKey.PRODUCT_PARAMETERS.getValue(), TargetParameterMapper.productToMap(parameters.getProduct()));
            }
        }

        // These two keys are always set, so the request carries the cache-only and prefetch-views
        // flags even when no parameters were built.
        contextData.put(TargetKeys.ResponseKey.CACHE_ONLY.getValue(), isCacheOnly);
        contextData.put(TargetKeys.ResponseKey.SHOULD_PREFETCH_VIEWS.getValue(), true);

        final Event event = new Event.Builder("TargetViewPrefetchRequest", TargetKeys.EventType.TARGET.getValue(), TargetKeys.EventSource.REQUEST_CONTENT.getValue()).setEventData(contextData).build();
        Logger.info("Firing Event %s", new Object[]{"TargetViewPrefetchRequest"});
        MobileCore.dispatchEvent(event, errorHandler);
    }

    /**
     * Sends the given view notifications with the stored property token as a
     * TargetViewNotificationRequest; nothing is sent for a list that TargetUtils.isListEmpty
     * reports as empty.
     */
    static void dispatchDeliveryNotificationEvent(final List<Object> notifications) {

        if (TargetUtils.isListEmpty(notifications)) {
            return;
        }

        final Map<String, Object> contextData = new HashMap<>();

        final AuthoringConfig authoringConfig = AuthoringConfig.getInstance();

        contextData.put(TargetKeys.ResponseKey.VIEW_NOTIFICATIONS.getValue(), notifications);
        contextData.put(TargetKeys.ResponseKey.PROPERTY_TOKEN.getValue(), authoringConfig.getTargetAtProperty());
        final Event event = new Event.Builder("TargetViewNotificationRequest", TargetKeys.EventType.TARGET.getValue(), TargetKeys.EventSource.REQUEST_CONTENT.getValue()).setEventData(contextData).build();

        Logger.info("Firing Event %s", new Object[]{"TargetViewNotificationRequest"});
        MobileCore.dispatchEvent(event, errorHandler);
    }

    /**
     * Dispatches an AnalyticsForTargetRequest event
     *
     * @param contextData data to be passed to analytics event
     */
    static void dispatchAnalyticsEvent(final Map<String, String> contextData) {
        // A null or empty map sends nothing.
        if (contextData == null || contextData.isEmpty()) {
            return;
        }

        final Map<String, Object> analyticsEventData = new HashMap<>();
        // The event asks for the AnalyticsForTarget action, tracked internally, with the caller's
        // map as its context data.
        analyticsEventData.put(TargetKeys.ActionKey.ACTION.getValue(), "AnalyticsForTarget");
        analyticsEventData.put(TargetKeys.ActionKey.TRACK_INTERNAL.getValue(), true);
        analyticsEventData.put(TargetKeys.ActionKey.CONTEXT_DATA.getValue(), contextData);
        final Event event = new Event.Builder("AnalyticsForTargetRequest", TargetKeys.EventType.ANALYTICS.getValue(), TargetKeys.EventSource.REQUEST_CONTENT.getValue()).setEventData(analyticsEventData).build();
        Logger.info("Firing Event %s with payload as %s", "AnalyticsForTargetRequest", contextData.toString());
        MobileCore.dispatchEvent(event, errorHandler);

    }
}
