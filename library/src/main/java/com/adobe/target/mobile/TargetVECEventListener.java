/*
 * Receives mobile core events for the visual experience extension and sends each to a handler
 * chosen by the last dot-separated segment of its type. The configuration, lifecycle and identity
 * handlers copy values into the shared AuthoringConfig singleton. When the org, client code, fetch
 * flags, property token, privacy or visitor ID change, they ask TargetManager for a prefetch.
 * Target events switch between preview and delivery mode, and on leaving preview they clear
 * MboxCache and refresh views. Prefetch responses go to the prefetch manager together with whether
 * preview is active, and toasts are posted to the current activity's UI thread.
 */
package com.adobe.target.mobile;

import android.app.Activity;

import com.adobe.marketing.mobile.Event;
import com.adobe.marketing.mobile.ExtensionApi;
import com.adobe.marketing.mobile.ExtensionListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Listener class to listen to different events
 */
class TargetVECEventListener extends ExtensionListener {


    /**
     * Turns event data maps into JsonModel objects for the lifecycle and identity handlers; each
     * listener instance gets its own converter.
     */
    private JsonModel jsonUtilityService = new JsonConverter();

    /**
     * {@inheritDoc}
     *
     * @param extensionApi ext api
     * @param type         event type
     * @param source       event source
     */
    TargetVECEventListener(final ExtensionApi extensionApi, final String type, final String source) {
        // TargetVECExtension registers this class rather than an instance, once for each type and
        // source pair it listens to.
        super(extensionApi, type, source);
    }

    /**
     * Hear method of event listener to listen to the event with required event type specified in the {@link TargetVECExtension}
     *
     * @param event {@link Event}
     */
    @Override
    public void hear(final Event event) {


        final String eventType = event.getType();
        TargetKeys.EventType type;

        try {
            // Only the text after the last dot is used, upper-cased, as the enum name, so a type
            // such as a.b.lifecycle becomes LIFECYCLE. A type with no dot is used whole, because
            // lastIndexOf gives -1 and the substring starts at 0. An unknown name makes valueOf
            // throw, and a null type throws too, so both end here with a warning.
            type = TargetKeys.EventType.valueOf(eventType.substring(eventType.lastIndexOf('.') + 1).toUpperCase());
        } catch (final Exception e) {
            Logger.warning(TargetConstants.TAG, "Received unrecognized event type: " + event.getType());
            return;
        }

        switch (type) {
            case CONFIGURATION:
                handleConfigEvent(event);
                break;

            case LIFECYCLE:
                handleLifecycleEvent(event);
                break;

            case IDENTITY:
                handleIdentityEvent(event);
                break;

            case ANALYTICS:
                handleAnalyticsEvent(event);
                break;

            case TARGET:
                handleTargetEvent(event);
                break;
        }
    }

    /**
     * Copies configuration values into AuthoringConfig and tells TargetManager whether anything it
     * tracks changed. The event is ignored with a warning unless its data has both a non-empty org
     * and a non-empty client code.
     */
    private void handleConfigEvent(final Event event) {
        boolean triggerPrefetch = false;
        final AuthoringConfig authoringConfig = AuthoringConfig.getInstance();
        final Map<String, Object> eventData = event.getEventData();
        final Map<String, String> oldOrgConfig = authoringConfig.getConfigData();

        if (!TargetUtils.isMapEmpty(eventData) &&
                !TargetUtils.isNullOrEmpty((String) eventData.get("experienceCloud.org")) &&
                !TargetUtils.isNullOrEmpty((String) eventData.get("target.clientCode"))) {

            // The org, client code and authoring URL are replaced together only when no config is
            // stored yet or the org or client code differs. For example, a new client code with
            // the same org still rewrites all three entries, storing a null authoring URL if the
            // event lacks one.
            if (TargetUtils.isMapEmpty(oldOrgConfig)
                    || !eventData.get("experienceCloud.org").equals(oldOrgConfig.get("experienceCloud.org"))
                    || !eventData.get("target.clientCode").equals(oldOrgConfig.get("target.clientCode"))
            ) {
                final Map<String, String> configMap = new HashMap<>();
                configMap.put("experienceCloud.org", (String) eventData.get("experienceCloud.org"));
                configMap.put("target.clientCode", (String) eventData.get("target.clientCode"));
                configMap.put("target.authoringUrl", (String) eventData.get("target.authoringUrl"));
                authoringConfig.setConfigData(configMap);
                triggerPrefetch = true;
            }

            // Each optional setting below is compared with the stored value, and only a real
            // change sets triggerPrefetch; an absent key leaves the stored value as it is.
            if (eventData.containsKey("target.autoFetch")) {
                final boolean eventDataAutoFetch = (boolean) eventData.get("target.autoFetch");
                if (eventDataAutoFetch != authoringConfig.getTargetAutoFetch()) {
                    authoringConfig.setTargetAutoFetch(eventDataAutoFetch);
                    triggerPrefetch = true;
                }
            }
            if (eventData.containsKey("target.fetchBackground")) {
                final boolean eventDataFetchInBackground = (boolean) eventData.get("target.fetchBackground");
                if (eventDataFetchInBackground != authoringConfig.getTargetFetchBackground()) {
                    authoringConfig.setTargetFetchBackground(eventDataFetchInBackground);
                    triggerPrefetch = true;
                }
            }
            if (eventData.containsKey("target.propertyToken")) {
                final String eventPropertyToken = (String) eventData.get("target.propertyToken");
                // A null token here, or a null privacy value below, is skipped rather than stored.
                if (eventPropertyToken != null && !eventPropertyToken.equals(authoringConfig.getTargetAtProperty())) {
                    authoringConfig.setTargetAtProperty(eventPropertyToken);
                    triggerPrefetch = true;
                }
            }
            if (eventData.containsKey("global.privacy")) {
                final String eventPrivacy = (String) eventData.get("global.privacy");
                if (eventPrivacy != null && !eventPrivacy.equals(authoringConfig.getGlobalPrivacy())) {
                    authoringConfig.setGlobalPrivacy(eventPrivacy);
                    triggerPrefetch = true;
                }
            }

            // Called for every accepted configuration event, even when nothing changed, with
            // triggerPrefetch saying whether a prefetch is wanted.
            TargetManager.getInstance().onConfigModified(triggerPrefetch);
            Logger.info(TargetConstants.TAG, "ConfigEventJSON: " + event.getEventData().toString());
        } else {
            Logger.warning(TargetConstants.TAG, "clientCode and imsOrgId missing in received SDK Config event!");
        }
    }

    /**
     * Stores lifecycle data, merged with context data by TargetUtils, as a JSON string in
     * AuthoringConfig; events without data are ignored and conversion failures are only logged.
     */
    private void handleLifecycleEvent(final Event event) {
        if (event.getEventData() != null) {
            Logger.info(TargetConstants.TAG, "LifeCycleEventJSON: " + event.getEventData().toString());
            try {
                final JsonModel.JsonObject lifecycleEventData = this.jsonUtilityService.toJsonObject(event.getEventData());
                final JsonModel.JsonObject mergedLifecycleData = TargetUtils.mergeContextData(lifecycleEventData, this.jsonUtilityService);
                AuthoringConfig.getInstance().setLifeCycleParams(mergedLifecycleData.toString());

            } catch (final TargetException exception) {
                Logger.info(TargetConstants.TAG, "Unable to handle Lifecycle event" + exception);
            }
        }
    }


    /**
     * Stores identity data that carries a MID. If that MID differs from the stored visitor ID, it
     * is saved and a prefetch is requested once a client code is configured.
     */
    private void handleIdentityEvent(final Event event) {
        if (event.getEventData() != null) {
            Logger.info(TargetConstants.TAG, "IdentityEventJSON: " + event.getEventData().toString());
            try {
                final JsonModel.JsonObject identityEventData = this.jsonUtilityService.toJsonObject(event.getEventData());

                // An empty identity object leaves AuthoringConfig unchanged.
                if (TargetUtils.isEmptyObject(identityEventData)) {
                    return;
                }
                final AuthoringConfig authoringConfig = AuthoringConfig.getInstance();
                final String mid = identityEventData.getOptional(TargetKeys.IdentityKey.MID.getValue(), null);
                if (mid != null) {
                    // Identity params are rewritten whenever a MID is present, even if it matches
                    // the stored visitor ID.
                    authoringConfig.setIdentityParams(identityEventData.toString());
                } else {
                    return;
                }
                final String newMidValue = identityEventData.getString(TargetKeys.IdentityKey.MID.getValue());

                final String existingMid = authoringConfig.getMarketingCloudVisitorId();
                if (existingMid.equals(newMidValue)) {
                    return;
                } else {
                    authoringConfig.setMarketingCloudVisitorId(newMidValue);
                }
            } catch (final TargetException exception) {
                Logger.info(TargetConstants.TAG, "Unable to handle Identity event" + exception);
            }

            // Reached only after a new MID was stored or a TargetException was logged, and
            // requests a prefetch only once a client code is configured.
            if (AuthoringConfig.getInstance().hasClientCode()) {
                TargetManager.getInstance().onConfigModified(true);
            }
        }
    }

    /**
     * Logs the payload of an incoming analytics event
     *
     * @param event analytics event
     */
    private void handleAnalyticsEvent(final Event event) {
        if (event.getEventData() != null) {
            Logger.info(TargetConstants.TAG, "AnalyticsEventJSON: " + event.getEventData().toString());
        }
    }

    /**
     * For TargetPreviewLifecycle and TargetViewPrefetchResponse
     *
     * @param event incoming event from mobile core
     */
    private void handleTargetEvent(final Event event) {
        // Only these two Target event names are handled; any other event of this type is ignored,
        // as is one without data.
        if ("TargetViewPrefetchResponse".equals(event.getName()) || "TargetPreviewLifecycle".equals(event.getName())) {
            final Map<String, Object> eventData = event.getEventData();
            if (eventData == null) {
                return;
            }
            final TargetManager targetManager = TargetManager.getInstance();
            final AuthoringConfig authoringConfig = AuthoringConfig.getInstance();
            final Activity currentActivity = targetManager.getCurrentActivity();

            if ("TargetPreviewLifecycle".equals(event.getName())) {

                if (authoringConfig == null) {
                    return;
                }

                // The preview flag is unboxed directly, so the data must carry it as a Boolean.
                final boolean previewEnabled = (boolean) eventData.get(TargetKeys.ResponseKey.IS_PREVIEW_INITIATED.getValue());
                if (previewEnabled) {
                    // PREVIEW mode enabled
                    authoringConfig.setPreviewMode(true);
                    Mode.setCurrent(Mode.PREVIEW);
                    // With auto-fetch on, the toast tells the user whether actions apply now or
                    // only after returning to the screen, matching the background flag passed to
                    // requestPrefetch. With auto-fetch off, preview starts with no toast and no
                    // prefetch.
                    if (authoringConfig.getTargetAutoFetch()) {
                        final String toastMsg = authoringConfig.getTargetFetchBackground() ? "Actions on this screen are not yet applied. Navigate away and return back to this screen to preview VEC actions."
                                : "Applying Visual Experiences.";
                        showPreviewActionToast(currentActivity, toastMsg);

                        targetManager.requestPrefetch(authoringConfig.getTargetFetchBackground());
                    }
                } else {
                    // If preview is not initiated, then stop VEC and revert back app state to DELIVERY
                    MboxCache.clear();
                    authoringConfig.setPreviewMode(false);
                    Mode.setCurrent(Mode.DELIVERY);
                    targetManager.refreshViews();
                    showPreviewActionToast(currentActivity, "Preview has been stopped");
                }
            }

            // Checked separately from the preview branch. The error and views strings are passed
            // on as found, null if absent, while cache-only is unboxed and so must be present.
            if ("TargetViewPrefetchResponse".equals(event.getName())) {
                Logger.info(TargetConstants.TAG, "TargetEventJSON: " + eventData.toString());
                final String prefetchError = (String) eventData.get(TargetKeys.ResponseKey.PREFETCH_ERROR.getValue());
                final String prefetchViews = (String) eventData.get(TargetKeys.ResponseKey.PREFETCH_VIEWS.getValue());
                final boolean cacheOnly = (boolean) eventData.get(TargetKeys.ResponseKey.CACHE_ONLY.getValue());
                // The last argument is true only while Mode is PREVIEW, which tells the prefetch
                // manager whether preview is active.
                TargetManager.getInstance().getPrefetchManager().handlePrefetchResponse(prefetchError, prefetchViews, cacheOnly, Mode.getCurrent() == Mode.PREVIEW);
            }
        }
    }

    /**
     * runOnUiThread posts the toast to the activity's main thread, whichever thread delivered the
     * event; the activity comes from TargetManager.getCurrentActivity().
     */
    private void showPreviewActionToast(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                TargetToastUtils.showToast(activity, msg);
            }
        });
    }
}
