/*
 * Implements JsonModel with org.json. Strings are parsed into JSONObject or JSONArray and wrapped
 * in JsonObjectWrapper or JsonArrayWrapper. Java maps, collections and arrays are turned into
 * org.json values through the recursive toJsonValue. In the other direction, toMap flattens an
 * object to string values and toList turns an array into a Java list, recursing through
 * toJavaValue. Parse failures give null, and elements that cannot be read are logged and skipped.
 */
package com.adobe.target.mobile;

import android.os.Build;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonConverter provides Android's JSONObject implementation for the abstract JsonModel interface.
 */
public class JsonConverter implements JsonModel {

    @Override
    public JsonObject parseObject(String json) {
        // Null and malformed text both give null, so callers cannot tell the two apart.
        if (json == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            return new JsonObjectWrapper(jsonObject);
        } catch (JSONException ex) {
            return null;
        }
    }

    @Override
    public JsonObject fromMap(Map map) {
        if (map == null) {
            return null;
        }

        // mapToJson drops null keys and turns other keys into strings through toString, e.g. key 5
        // becomes "5". toJsonObject casts each key to String, so there a non-string key throws
        // ClassCastException and a null key throws NullPointerException.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // on API level 18 and below the entries are converted manually
            return new JsonObjectWrapper(mapToJson(map));
        }

        // Above it, string keys are required and values convert as in toJsonObject.
        return toJsonObject(map);
    }

    @Override
    public JsonArray parseArray(String json) {
        if (json == null) {
            return null;
        }

        try {
            JSONArray jsonArray = new JSONArray(json);
            return new JsonArrayWrapper(jsonArray);
        } catch (JSONException ex) {
            return null;
        }
    }

    @Override
    public Map<String, String> toMap(JsonObject json) {
        if (json == null) {
            return null;
        }

        // Only top-level keys are read; nested objects are not walked key by key.
        Iterator<String> iterator = json.keys();
        Map<String, String> map = new HashMap<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                // Values that are not strings are kept as their JSON text; a JSON null as null.
                Object value = json.get(key);
                // For example {"n":1,"o":{"b":2}} maps n to "1" and o to the text {"b":2}.
                map.put(key, value == JSONObject.NULL ? null : value.toString());
            } catch (TargetException ex) {
                Logger.warn(TargetConstants.TAG, "Unable to convert jsonObject key %s into map, %s" + key + ex);
            }
        }

        return map;
    }

    @Override
    public JsonObject toJsonObject(Map<?, ?> map) {
        try {
            // The map is not null-checked here, so a null map throws NullPointerException, unlike
            // fromMap, which returns null first.
            JSONObject json = new JSONObject("{}");
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String key = (String) entry.getKey();
                if (key == null) {
                    throw new NullPointerException("key == null");
                }

                // When toJsonValue returns null for an unsupported type, org.json's put with a
                // null value removes the key, so such entries are left out.
                json.put(key, toJsonValue(entry.getValue()));
            }
            return new JsonObjectWrapper(json);
        } catch (JSONException e) {
            Logger.debug(TargetConstants.TAG, "JsonException while converting map to json object " + e);
            return null;
        }
    }

    @Override
    public List toList(JsonArray jsonArray) {
        // A null array gives an empty list rather than null, unlike the other null inputs in this
        // class.
        if (jsonArray == null) {
            return new ArrayList<>();
        }

        List<Object> result = new ArrayList<>();
        for (int i = 0; i <jsonArray.length(); i++) {
            try {
                // An element that cannot be read is logged and left out, so the list can be
                // shorter than the array.
                result.add(toJavaValue(jsonArray.get(i)));
            } catch (TargetException ex) {
                Logger.warn(TargetConstants.TAG, "Unable to convert jsonArray into list: " + ex);
            }
        }

        return result;
    }

    /**
     * Nested wrappers become a Map of strings or a List, e.g. [{"a":1}] gives a list holding a map
     * of a to "1", since toMap stringifies values.
     */
    private Object toJavaValue(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof JsonObject) {
            return toMap((JsonObject) value);
        }

        if (value instanceof JsonArray) {
            return toList((JsonArray) value);
        }

        return value;
    }

    private JSONObject mapToJson(Map<?, ?> map) {
        if (map == null) {
            return null;
        }

        Map<String, Object> jsonSerializableMap = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (entry.getKey() != null) {
                jsonSerializableMap.put(entry.getKey().toString(), toJsonValue(value));
            }
        }

        return new JSONObject(jsonSerializableMap);
    }

    private JSONArray arrayToJson(Object array) {
        if (array == null) {
            return null;
        }

        // Input that is not a Java array gives null.
        if (!array.getClass().isArray()) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        int length = Array.getLength(array);
        for (int i = 0; i < length; i++) {
            // Each element goes back through toJsonValue, so nested arrays, maps and collections
            // are converted at every depth, and an unsupported element becomes a null entry in its
            // slot.
            jsonArray.put(toJsonValue(Array.get(array, i)));
        }
        return jsonArray;
    }

    /**
     * Converts a value into a JSON serializable value.
     *
     * @param value the value to convert
     * @return a JSON serializable object, or null if the type of {@code value} is not supported
     */
    private Object toJsonValue(Object value) {
        // Adapter wrappers are copied into org.json types by reparsing their toString() form.
        try {
            if (value instanceof JsonObject) {
                return new JSONObject(value.toString());
            }
            if (value instanceof JsonArray) {
                return new JSONArray(value.toString());
            }
        } catch (JSONException e) {
            // A wrapper whose text fails to reparse converts to null, the same result as an
            // unsupported type.
            return null;
        }
        // Null, Boolean and the boxed numbers, characters and strings below are returned
        // unchanged, because org.json stores them as they are.
        if (value == null || value instanceof Boolean) {
            return value;
        }

        if ((value instanceof Byte)
                || (value instanceof Character)
                || (value instanceof Double)
                || (value instanceof Float)) {
            return value;
        }

        if ((value instanceof Integer)
                || (value instanceof Long)
                || (value instanceof Short)) {
            return value;
        }

        if (value instanceof String) {
            return value;
        }

        if (value instanceof Collection) {
            // Collection elements go to org.json's own JSONArray constructor rather than to
            // toJsonValue, so they skip the wrapper reparsing done above.
            return new JSONArray((Collection) value);
        }

        if (value.getClass().isArray()) {
            return arrayToJson(value);
        }

        if (value instanceof Map) {
            return mapToJson((Map) value);
        }

        // Any other type, such as a custom object, gives null.
        return null;
    }
}
