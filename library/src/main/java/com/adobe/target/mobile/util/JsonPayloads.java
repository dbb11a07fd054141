/*
 * Builds the JSON sections that make up a delivery request: the context of device, app and screen,
 * the analytics settings, the qaMode object, a view's merged parameters and the customer ids taken
 * from identity visitor ids. Every method is static and keeps no state of its own. They read
 * DeviceUtils, AppUtils, TargetClient and the stored TargetPreferences, so the context carries a
 * JSON null device name until DeviceUtils.init has run.
 */
package com.adobe.target.mobile.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.adobe.target.mobile.model.App;
import com.adobe.target.mobile.networking.TargetClient;
import com.adobe.target.mobile.networking.TargetTypes.AuthenticationState;
import com.adobe.target.mobile.networking.TargetTypes.ParameterName;
import com.adobe.target.mobile.preferences.TargetPreferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.TimeZone;

/**
 * Builds the shared sections of the delivery request payload.
 */
public class JsonPayloads {

    /**
     * The device, app and screen the request comes from.
     */
    public static JsonObject buildContext() {
        // System resources describe the whole display with the system configuration, not any
        // activity's own configuration.
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();

        JsonObject mobilePlatform = new JsonObject();
        mobilePlatform.addProperty(ParameterName.deviceName.name(), DeviceUtils.model);
        // The smallest width does not change on rotation, so a 600dp device is a tablet in both
        // orientations, while 599dp counts as a phone.
        mobilePlatform.addProperty(ParameterName.deviceType.name(),
                configuration.smallestScreenWidthDp >= 600 ? "tablet" : "phone");
        mobilePlatform.addProperty(ParameterName.platformType.name(), "android");

        JsonObject application = new JsonObject();
        application.addProperty(ParameterName.id.name(), AppUtils.appId);
        App app = AppUtils.getApp();
        // The id is always written, but the name and version only when AppUtils has an App.
        if (app != null) {
            application.addProperty(ParameterName.name.name(), app.getAppName());
            application.addProperty(ParameterName.version.name(), app.getVersionName());
        }

        JsonObject screen = new JsonObject();
        screen.addProperty(ParameterName.width.name(), metrics.widthPixels);
        screen.addProperty(ParameterName.height.name(), metrics.heightPixels);
        screen.addProperty(ParameterName.colorDepth.name(), 32);
        // Any orientation other than landscape, including an undefined one, is reported as
        // portrait.
        screen.addProperty(ParameterName.orientation.name(),
                configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");

        JsonObject context = new JsonObject();
        context.addProperty(ParameterName.channel.name(), "mobile");
        context.add(ParameterName.mobilePlatform.name(), mobilePlatform);
        context.add(ParameterName.application.name(), application);
        context.add(ParameterName.screen.name(), screen);
        context.addProperty(ParameterName.userAgent.name(), TargetClient.getUserAgent());
        // getOffset includes daylight saving at the current instant and is divided down from
        // milliseconds to minutes: UTC+5:30 gives 19,800,000 ms, which becomes 330.
        context.addProperty(ParameterName.timeOffsetInMinutes.name(),
                TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
        return context;
    }

    /**
     * Analytics payloads come back in the response and are sent by the app's own Analytics
     * extension, hence client side logging.
     */
    public static JsonObject buildAnalytics() {
        JsonObject analytics = new JsonObject();
        analytics.addProperty(ParameterName.logging.name(), "client_side");
        String trackingServer = TargetPreferences.getInstance().getAnalyticsTrackingServer();
        // A null or empty tracking server leaves the key out rather than sending an empty value.
        if (!ConfigUtil.isNullOrEmpty(trackingServer)) {
            analytics.addProperty(ParameterName.trackingServer.name(), trackingServer);
        }
        return analytics;
    }

    /**
     * The stored preview params are the qaMode object itself.
     */
    public static JsonObject buildQaMode() {
        // When the preferences give nothing parseable, parseJsonObject returns null and an empty
        // object is sent instead.
        JsonObject qaMode = ConfigUtil.parseJsonObject(TargetPreferences.getInstance().getPreviewParams());
        return qaMode != null ? qaMode : new JsonObject();
    }

    /**
     * A view of the request: the given view with the parameters' members added.
     */
    public static JsonObject buildView(JsonObject view, JsonObject parameters) {
        return merge(view, parameters);
    }

    /**
     * A copy of the first object with the second's members added; the second wins on equal keys.
     */
    public static JsonObject merge(JsonObject first, JsonObject second) {
        // Both inputs are deep-copied, so later edits to the result never reach the caller's
        // objects. For example, {a:1,b:2} merged with {b:3} gives {a:1,b:3}.
        JsonObject result = first != null ? first.deepCopy() : new JsonObject();
        if (second != null) {
            for (Map.Entry<String, JsonElement> entry : second.entrySet()) {
                result.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return result;
    }

    /**
     * Converts the identity event's visitor ids {id, id_type, authentication_state} into the
     * request's customer ids {id, integrationCode, authenticatedState}.
     */
    public static JsonArray toCustomerIds(JsonArray visitorIds) {
        JsonArray customerIds = new JsonArray();
        for (JsonElement element : visitorIds) {
            // Entries that are not objects, or that lack an id, are skipped, so the result can be
            // shorter than the input.
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject visitorId = element.getAsJsonObject();
            JsonElement id = visitorId.get(ParameterName.id.name());
            if (ConfigUtil.isNullOrEmpty(id)) {
                continue;
            }

            JsonObject customerId = new JsonObject();
            // The id element is added as the same instance, not a copy.
            customerId.add(ParameterName.id.name(), id);
            JsonElement idType = visitorId.get(ParameterName.id_type.name());
            if (!ConfigUtil.isNullOrEmpty(idType)) {
                customerId.add(ParameterName.integrationCode.name(), idType);
            }
            JsonElement state = visitorId.get(ParameterName.authentication_state.name());
            // A numeric state is passed on as a number and a string state such as "1" as a string,
            // while a missing or non-primitive state becomes 0. The resulting AuthenticationState
            // is written by its enum name.
            AuthenticationState authenticatedState = AuthenticationState.fromValue(
                    state != null && state.isJsonPrimitive() ? ConfigUtil.toInt(state.getAsJsonPrimitive().isNumber()
                            ? state.getAsNumber() : state.getAsString()) : 0);
            customerId.addProperty(ParameterName.authenticatedState.name(), authenticatedState.name());
            customerIds.add(customerId);
        }
        return customerIds;
    }
}
