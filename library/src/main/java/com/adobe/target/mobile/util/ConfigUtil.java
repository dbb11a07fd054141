package com.adobe.target.mobile.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.adobe.target.mobile.TargetParameters;
import com.adobe.target.mobile.TargetUtils;
import com.adobe.target.mobile.model.ADBMobileConfig;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Config file, emptiness and JSON helpers of the HTTP engine; the view and bitmap helpers hand on
 * to {@link TargetUtils}.
 */
public class ConfigUtil {
    private static final String TAG = ConfigUtil.class.getSimpleName();
    private static final String CONFIG_FILE = "ADBMobileConfig.json";
    private static final Gson GSON = new Gson();

    public static boolean configFileExists(AssetManager assetManager) {
        try (InputStream ignored = assetManager.open(CONFIG_FILE)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return the file's text, or null when it cannot be read
     */
    public static String loadConfigFile(AssetManager assetManager) {
        try (InputStream in = assetManager.open(CONFIG_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Unable to read " + CONFIG_FILE + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Unparsable text gives an empty config, which is not valid.
     */
    public static ADBMobileConfig parseConfig(String json) {
        try {
            ADBMobileConfig config = GSON.fromJson(json, ADBMobileConfig.class);
            return config != null ? config : new ADBMobileConfig();
        } catch (RuntimeException e) {
            Log.e(TAG, "Unable to parse " + CONFIG_FILE + ": " + e.getMessage());
            return new ADBMobileConfig();
        }
    }

    /**
     * The org falls back to the marketing cloud org, which a valid config may hold instead.
     */
    public static Map<String, String> toConfigMap(ADBMobileConfig config) {
        Map<String, String> configMap = new HashMap<>();
        String org = config.getExperienceCloudOrg() != null ? config.getExperienceCloudOrg()
                : config.getMarketingCloudOrg();
        configMap.put("experienceCloud.org", org);
        configMap.put("target.clientCode", config.getTargetClientCode());
        return configMap;
    }

    public static boolean isNullOrEmpty(String text) {
        return TargetUtils.isNullOrEmpty(text);
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return TargetUtils.isMapEmpty(map);
    }

    public static boolean isNullOrEmpty(List<?> list) {
        return TargetUtils.isListEmpty(list);
    }

    public static boolean isNullOrEmpty(JsonArray array) {
        return array == null || array.size() == 0;
    }

    public static boolean isNullOrEmpty(JsonObject object) {
        return object == null || object.size() == 0;
    }

    /**
     * A JSON null, an empty array or object, and an empty string are empty.
     */
    public static boolean isNullOrEmpty(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return true;
        }
        if (element.isJsonArray()) {
            return isNullOrEmpty(element.getAsJsonArray());
        }
        if (element.isJsonObject()) {
            return isNullOrEmpty(element.getAsJsonObject());
        }
        return element.getAsJsonPrimitive().isString() && element.getAsString().isEmpty();
    }

    public static boolean isEmpty(String text) {
        return isNullOrEmpty(text);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return isNullOrEmpty(map);
    }

    public static boolean isEmpty(List<?> list) {
        return isNullOrEmpty(list);
    }

    public static boolean isEmpty(JsonObject object) {
        return isNullOrEmpty(object);
    }

    /**
     * Numbers of any type and numeric strings; anything else is 0.
     */
    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                Log.w(TAG, "Not an integer: " + value);
            }
        }
        return 0;
    }

    /**
     * @return the map as a JSON object, or null when it is not one
     */
    public static JsonObject toJsonObject(Object map) {
        JsonElement element = GSON.toJsonTree(map);
        return element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * @return the parsed object, or null for null, unparsable or non-object text
     */
    public static JsonObject parseJsonObject(String json) {
        if (isNullOrEmpty(json)) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to parse JSON object: " + e.getMessage());
            return null;
        }
    }

    /**
     * The field names of {@link TargetParameters} and its product and order are the request's
     * keys: parameters, profileParameters, product {id, categoryId}, order {id, total,
     * purchasedProductIds}. Null values are left out.
     */
    public static JsonObject toJson(TargetParameters parameters) {
        return parameters == null ? null : toJsonObject(parameters);
    }

    public static String generateId() {
        return TargetUtils.generateUniqueId();
    }

    /**
     * @return the launcher activity's short component name, or "" if there is none
     */
    public static String getLauncherActivity(Context context) {
        return TargetUtils.getLaunchActivityName(context);
    }

    public static String encodeToString(Bitmap bitmap) {
        return TargetUtils.bitmapToBase64(bitmap);
    }

    public static String encodeBitmap(Bitmap bitmap) {
        return TargetUtils.bitmapToBase64(bitmap);
    }

    public static int getScreenOrientation(Context context) {
        return TargetUtils.getOrientation(context);
    }

    public static Map<String, Integer> getFrame(View view) {
        return TargetUtils.getViewBounds(view);
    }
}
