/*
 * Receives Mobile SDK extension events and keeps the TargetPreferences singleton in step with
 * them. hear takes the text after the last dot of the event type, upper-cases it, maps it to a
 * TargetKeys.EventType and passes the event to one handler per type. Configuration, lifecycle and
 * identity events write into TargetPreferences; analytics and target events are only logged. The
 * configuration and identity handlers call AdobeTargetUIEditor.onConfigModified when a stored
 * value they track has changed.
 */
package com.adobe.target.mobile.listener;

import android.support.annotation.Keep;
import android.util.Log;

import com.adobe.marketing.mobile.Event;
import com.adobe.marketing.mobile.ExtensionApi;
import com.adobe.marketing.mobile.ExtensionListener;
import com.adobe.target.mobile.core.AdobeTargetUIEditor;
import com.adobe.target.mobile.preferences.TargetPreferences;
import com.adobe.target.mobile.util.ConfigUtil;
import com.adobe.target.mobile.TargetConstants;
import com.adobe.target.mobile.TargetKeys;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

@Keep
public class TargetVECEventListener extends ExtensionListener {

    private static final String TAG = TargetVECEventListener.class.getName();

    public TargetVECEventListener(ExtensionApi extensionApi, String type, String source) {
        super(extensionApi, type, source);
    }

    @Override
    public void hear(Event extEvent) {
        String eventType = extEvent.getType();
        TargetKeys.EventType event;
        try {
            // Example: a type ending in ".lifecycle" becomes "LIFECYCLE"; a type with no dot is
            // used whole, because lastIndexOf gives -1 and substring then starts at 0.
            event = TargetKeys.EventType.valueOf(eventType.substring(eventType.lastIndexOf('.') + 1).toUpperCase());
        } catch (Exception e) {
            Log.w(TAG, "Received unrecognized event type: " + extEvent.getType());
            return;
        }
        // An EventType with no case below reaches no handler and the event is ignored.
        switch (event) {
            case ANALYTICS:
                handleAnalyticsEvent(extEvent);
                break;
            case TARGET:
                handleTargetEvent(extEvent);
                break;
            case IDENTITY:
                handleIdentityEvent(extEvent);
                break;
            case LIFECYCLE:
                handleLifecycleEvent(extEvent);
                break;
            case CONFIGURATION:
                handleConfigEvent(extEvent);
                break;
        }
    }

    /**
     * Copies the Target-relevant keys of a configuration event into TargetPreferences. Each
     * setting is written only when it differs from the stored value, and configModified records
     * whether any write happened, so the editor is told at most once, at the end.
     */
    private void handleConfigEvent(Event extEvent) {
        TargetPreferences targetPrefs = TargetPreferences.getInstance();
        Map<String, Object> configParams = extEvent.getEventData();
        boolean configModified = false;
        Map<String, String> storedConfigParams = targetPrefs.getConfigData();
        // A local config locks the org and client code: the event's own are replaced by them.
        if (targetPrefs.isForceLocalConfig() && !ConfigUtil.isEmpty(configParams)) {
            // The event's map is copied before the merge so the event data itself stays unchanged;
            // putAll lets every stored key win over the event's value.
            configParams = new HashMap<>(configParams);
            configParams.putAll(storedConfigParams);
        }
        // Both the org and the client code must be non-empty; otherwise nothing is stored and no
        // other key of this event is read.
        if (ConfigUtil.isEmpty(configParams) || ConfigUtil.isEmpty((String) configParams.get("experienceCloud.org")) ||
                ConfigUtil.isEmpty((String) configParams.get("target.clientCode"))) {
            Log.w(TAG, "clientCode and imsOrgId missing in received SDK Config event!");
            return;
        }

        // This block is rewritten when nothing is stored yet or when the org or the client code
        // differs; a change in the authoring URL alone does not trigger it.
        if (ConfigUtil.isEmpty(storedConfigParams) ||
                !configParams.get("experienceCloud.org").equals(storedConfigParams.get("experienceCloud.org")) ||
                !configParams.get("target.clientCode").equals(storedConfigParams.get("target.clientCode"))) {

            Map<String, String> configData = new HashMap<>();
            configData.put("experienceCloud.org", (String) configParams.get("experienceCloud.org"));
            configData.put("target.clientCode", (String) configParams.get("target.clientCode"));
            configData.put("target.authoringUrl", (String) configParams.get("target.authoringUrl"));

            targetPrefs.setConfigData(configData);
            configModified = true;
        }

        // Each optional key below is checked only when present, so an absent key leaves the stored
        // setting as it is.
        if (configParams.containsKey("target.environmentId")) {
            int environmentId = ConfigUtil.toInt(configParams.get("target.environmentId"));
            if (environmentId != targetPrefs.getEnvironmentId()) {
                targetPrefs.setEnvironmentId(environmentId);
                configModified = true;
            }
        }

        if (configParams.containsKey("target.timeout")) {
            int timeout = ConfigUtil.toInt(configParams.get("target.timeout"));
            // the stored timeout is kept in milliseconds
            if ((timeout > 0 ? timeout * 1000 : 2000) != targetPrefs.getTargetRequestTimeout()) {
                targetPrefs.setTargetRequestTimeout(timeout);
                configModified = true;
            }
        }

        if (configParams.containsKey("target.autoFetch")) {
            // The value must be a Boolean object, since the cast unboxes it directly; the same
            // holds for fetchBackground below.
            boolean autofetch = (boolean) configParams.get("target.autoFetch");
            if (autofetch != targetPrefs.isTargetAutoFetch()) {
                targetPrefs.setTargetAutoFetch(autofetch);
                configModified = true;
            }
        }

        if (configParams.containsKey("target.fetchBackground")) {
            boolean fetchinbackground = (boolean) configParams.get("target.fetchBackground");
            if (fetchinbackground != targetPrefs.isTargetFetchBackground()) {
                targetPrefs.setTargetFetchBackground(fetchinbackground);
                configModified = true;
            }
        }

        if (configParams.containsKey("target.propertyToken")) {
            String propToken = (String) configParams.get("target.propertyToken");
            // The incoming token is the receiver of equals, so a stored null still compares as
            // different and gets replaced; the tracking server and privacy checks below work the
            // same way.
            if (!propToken.equals(targetPrefs.getTargetAtProperty())) {
                targetPrefs.setTargetAtProperty(propToken);
                configModified = true;
            }
        }

        if (configParams.containsKey("analytics.server")) {
            String trackingServer = (String) configParams.get("analytics.server");
            if (!trackingServer.equals(targetPrefs.getAnalyticsTrackingServer())) {
                targetPrefs.setAnalyticsTrackingServer(trackingServer);
                configModified = true;
            }
        }

        if (configParams.containsKey("global.privacy")) {
            String globalPrivacy = (String) configParams.get("global.privacy");
            if (!globalPrivacy.equals(targetPrefs.getGlobalPrivacy())) {
                targetPrefs.setGlobalPrivacy(globalPrivacy);
                configModified = true;
            }
        }

        if (configModified) {
            AdobeTargetUIEditor.getInstance().onConfigModified();
        }
        Log.d(TAG, "ConfigEventJSON: " + extEvent.getEventData().toString());
    }

    /**
     * Rewrites the keys of the lifecyclecontextdata object in place using
     * TargetConstants.CONTEXT_DATA_KEY_MAP, keeping unmapped keys unchanged and turning every value
     * into a string, then returns the same object.
     */
    private JsonObject convertLifecycleParams(JsonObject lifeCycleParams) {
        // An empty object is returned as it is, without looking for the context data entry.
        if (ConfigUtil.isEmpty(lifeCycleParams)) {
            return lifeCycleParams;
        }
        JsonObject sdkParams = lifeCycleParams.getAsJsonObject(TargetKeys.LifecycleKey.LIFECYCLE_CONTEXT_DATA.getValue());
        JsonObject mapParams = new JsonObject();
        for (String key : sdkParams.keySet()) {
            String mappedKey = TargetConstants.CONTEXT_DATA_KEY_MAP.get(key);
            String value = sdkParams.get(key).getAsString();
            if (!ConfigUtil.isEmpty(mappedKey)) {
                mapParams.addProperty(mappedKey, value);
            } else {
                mapParams.addProperty(key, value);
            }
        }
        lifeCycleParams.remove(TargetKeys.LifecycleKey.LIFECYCLE_CONTEXT_DATA.getValue());
        lifeCycleParams.add(TargetKeys.LifecycleKey.LIFECYCLE_CONTEXT_DATA.getValue(), mapParams);
        return lifeCycleParams;
    }

    private void handleLifecycleEvent(Event extEvent) {
        if (extEvent.getEventData() != null) {
            Log.d(TAG, "LifeCycleEventJSON: " + extEvent.getEventData().toString());
            // The event data is turned into JSON and its context data keys are renamed; the result
            // is stored as one string, replacing the previous lifecycle params.
            JsonObject lifecycleJson = ConfigUtil.toJsonObject(extEvent.getEventData());
            lifecycleJson = convertLifecycleParams(lifecycleJson);
            TargetPreferences targetPrefs = TargetPreferences.getInstance();
            targetPrefs.setLifeCycleParams(lifecycleJson.toString());
        }

    }

    /**
     * Stores identity data only when it carries a MID. The whole identity JSON is saved before the
     * MID comparison, so it is refreshed even when the MID is unchanged; the editor is told only
     * when the MID is new and a client code is already stored.
     */
    private void handleIdentityEvent(Event extEvent) {
        if (extEvent.getEventData() != null) {
            Log.d(TAG, "IdentityEventJSON: " + extEvent.getEventData().toString());
            JsonObject identityJson = ConfigUtil.toJsonObject(extEvent.getEventData());
            if (ConfigUtil.isEmpty(identityJson)) {
                return;
            }
            TargetPreferences targetPref = TargetPreferences.getInstance();
            if (!identityJson.has(TargetKeys.IdentityKey.MID.getValue())) {
                return;
            }
            //Add entire IdentityInfo
            targetPref.setIdentityParams(identityJson.toString());
            String marketingCloudId = identityJson.get(TargetKeys.IdentityKey.MID.getValue()).getAsString();
            if (targetPref.getMarketingCloudVisitorId().equals(marketingCloudId)) {
                return;
            }
            targetPref.setMarketingCloudVisitorId(marketingCloudId);
            if (targetPref.hasClientCode()) {
                AdobeTargetUIEditor.getInstance().onConfigModified();
            }
        }
    }

    /**
     * Analytics events, like target events below, only log their data; nothing is stored.
     */
    private void handleAnalyticsEvent(Event extEvent) {
        if (extEvent.getEventData() != null) {
            Log.d(TAG, "AnalyticsEventJSON: " + extEvent.getEventData().toString());
        }
    }

    private void handleTargetEvent(Event extEvent) {
        if (extEvent.getEventData() != null) {
            Log.d(TAG, "TargetEventJSON: " + extEvent.getEventData().toString());
        }
    }
}
