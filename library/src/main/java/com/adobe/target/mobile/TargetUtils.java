/*
 * Static helpers for views, bitmaps, strings, collections, JSON emptiness, the launch activity,
 * URL checks, lifecycle context-data renaming and the authoring socket URL.
 */
package com.adobe.target.mobile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * TargetUtils is a static utility class that abstract common functionality used in
 * the Target SDK
 */
public class TargetUtils {

    private TargetUtils() {

    }

    /**
     * x and y are the view's top-left on screen, while width and height come from its global
     * visible rectangle, so a partly clipped view reports its visible size at its full origin.
     * Returns null for a null view.
     */
    public static Map<String, Integer> getViewBounds(final View view) {
        if (view == null) {
            return null;
        }

        final Map<String, Integer> bounds = new HashMap<>();
        final Rect visibleRect = new Rect();
        final int[] viewCoords = new int[2];

        view.getGlobalVisibleRect(visibleRect);
        view.getLocationOnScreen(viewCoords);

        bounds.put("x", viewCoords[0]);
        bounds.put("y", viewCoords[1]);
        bounds.put("height", visibleRect.height());
        bounds.put("width", visibleRect.width());

        return bounds;
    }

    /**
     * Encodes as JPEG at quality 85; Base64.DEFAULT output breaks lines, and a null bitmap yields
     * an empty string.
     */
    public static String bitmapToBase64(final Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(TargetConstants.IMAGE_FORMAT, 85, baos);
        final byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    /**
     * Case-insensitive membership test over a non-null list; it returns false for an empty list.
     */
    static boolean containsIgnoreCase(final String str, final List<String> list) {
        for (final String tmp : list) {
            if (tmp.equalsIgnoreCase(str)) {
                return true;
            }
        }

        return false;
    }

    public static int getOrientation(final Context activity) {
        return activity.getResources().getConfiguration().orientation;
    }

    public static boolean isListEmpty(final List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isMapEmpty(final Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNullOrEmpty(final String text) {
        return text == null || text.isEmpty();
    }

    /**
     * The millisecond count is followed directly by the 36-character UUID text, with no separator.
     */
    public static String generateUniqueId() {
        return System.currentTimeMillis() + UUID.randomUUID().toString();
    }

    static boolean isEmptyArray(final JsonModel.JsonArray array) {
        return array == null ||  array.length() == 0;
    }

    static boolean isEmptyObject(final JsonModel.JsonObject object) {
        return object == null ||  object.length() == 0;
    }

    /**
     * Returns an empty string when the package has no launch intent. Otherwise it uses the first
     * resolved activity and returns its short component form, such as "pkg/.MainActivity".
     */
    public static String getLaunchActivityName(final Context context) {
        final PackageManager pm = context.getPackageManager();
        String launchActivityName = "";

        final Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            return launchActivityName;
        }

        final List<ResolveInfo> activities = pm.queryIntentActivities(launchIntent, 0);
        if (activities != null) {
            ActivityInfo info = activities.get(0).activityInfo;

            if (info != null) {
                launchActivityName = new ComponentName(info.packageName, info.name).flattenToShortString();
            }
        }

        return launchActivityName;
    }

    /**
     * A string must both parse as java.net.URL and pass URLUtil.isValidUrl; null, empty or
     * malformed input gives false.
     */
    static boolean isValidUrl(final String urlStr) {
        if (TargetUtils.isNullOrEmpty(urlStr)) {
            return false;
        }

        try {
            final URL url = new URL(urlStr);

            return URLUtil.isValidUrl(urlStr);
        } catch (MalformedURLException e) {
            Logger.error("Error in getting validURL" + e);
        }

        return false;
    }

    /**
     * Rewrites the lifecycle context-data object in place, renaming known keys and keeping the
     * rest, with each value read as a string. For example, {"launches":"3","custom":"x"} becomes
     * {"a.Launches":"3","custom":"x"}. The same event is returned unchanged if it is empty, the
     * factory is null or the context data is empty.
     */
    static JsonModel.JsonObject mergeContextData(final JsonModel.JsonObject event, final JsonModel jsonFactory) {
        if (TargetUtils.isEmptyObject(event) || jsonFactory == null) {
            return event;
        }

        final JsonModel.JsonObject contextData = event.getJSONObject(
                TargetKeys.LifecycleKey.LIFECYCLE_CONTEXT_DATA.getValue());
        final JsonModel.JsonObject targetMap = jsonFactory.createJSONObject("{}");

        if (TargetUtils.isEmptyObject(contextData)) {
            return event;
        }

        Iterator<String> iter = contextData.keys();
        while (iter.hasNext()) {
            final String contextDataKey = iter.next();
            final String targetContextDataKey = TargetConstants.CONTEXT_DATA_KEY_MAP.get(contextDataKey);
            final String contextDataValue = contextData.getString(contextDataKey);

            if (!TargetUtils.isNullOrEmpty(targetContextDataKey)) {
                targetMap.put(targetContextDataKey, contextDataValue);
            } else {
                targetMap.put(contextDataKey, contextDataValue);
            }
        }

        // Removing before putting replaces the old object with the renamed one.
        event.remove(TargetKeys.LifecycleKey.LIFECYCLE_CONTEXT_DATA.getValue());
        event.put(TargetKeys.LifecycleKey.LIFECYCLE_CONTEXT_DATA.getValue(), targetMap);

        return event;
    }

    /**
     * Picks the base URL in this order: getNaradaUrl if non-null, then the config entry
     * "target.authoringUrl", else a fixed default with an error log. It then always appends the
     * socketcluster path and query.
     */
    public static String getAuthoringUrl() {
        String targetAuthoringUrl;
        final AuthoringConfig configManager = AuthoringConfig.getInstance();

        if (configManager.getNaradaUrl() != null) {
            targetAuthoringUrl = configManager.getNaradaUrl();
        } else {
            if (!TargetUtils.isMapEmpty(configManager.getConfigData()) &&
                    configManager.getConfigData().containsKey("target.authoringUrl")) {
                targetAuthoringUrl =
                        configManager.getConfigData().get("target.authoringUrl");
            } else {
                targetAuthoringUrl = "wss://authoring.example";
                Logger.error(TargetConstants.TAG, "Missing Target Authoring server URL, defaulting to US cluster!");
            }
        }

        return targetAuthoringUrl
                + "/socketcluster/?nAuth=YOUR_NAUTH_TOKEN";
    }
}
