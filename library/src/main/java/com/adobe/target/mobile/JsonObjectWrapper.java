/*
 * Adapts one org.json JSONObject to the JsonModel.JsonObject interface, holding it by reference so
 * reads and writes act on that object. Getters that need a value turn JSONException into
 * TargetException, while the opt methods return a fallback or null. Nested JSONObject and
 * JSONArray values come back wrapped. JsonObject or JsonArray values passed to put are copied in
 * by reparsing their text, so later changes to the source wrapper do not affect the stored copy.
 */
package com.adobe.target.mobile;

import com.adobe.target.mobile.JsonModel.JsonArray;
import com.adobe.target.mobile.JsonModel.JsonObject;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonObjectWrapper provides Android's JSONObject implementation for the abstract JsonModel.JsonObject interface.
 */
class JsonObjectWrapper implements JsonModel.JsonObject {
    /**
     * Stored by reference without copying, so changes made through this wrapper show in the
     * JSONObject passed to the constructor, and the reverse.
     */
    private JSONObject json;

    JsonObjectWrapper(JSONObject jsonObject) {
        json = jsonObject;
    }

    @Override
    public Object get(String name) throws TargetException {
        try {
            Object value = json.get(name);
            if (value instanceof JSONObject) {
                return new JsonObjectWrapper((JSONObject) value);
            }

            if (value instanceof JSONArray) {
                return new JsonArrayWrapper((JSONArray) value);
            }

            return json.get(name);
        } catch (JSONException ex) {
            throw new TargetException(ex);
        }
    }

    @Override
    public JsonObject getObject(String name) throws TargetException {
        try {
            // Fails with TargetException when the key is missing or its value is not an object.
            JSONObject jsonObject = json.getJSONObject(name);
            return new JsonObjectWrapper(jsonObject);
        } catch (JSONException ex) {
            throw new TargetException(ex);
        }
    }

    @Override
    public JsonArray getArray(String name) throws TargetException {
        try {
            JSONArray jsonArray = json.getJSONArray(name);
            return new JsonArrayWrapper(jsonArray);
        } catch (JSONException ex) {
            throw new TargetException(ex);
        }
    }

    @Override
    public int getInt(String name) throws TargetException {
        try {
            // org.json coerces values: a numeric string like "12" is accepted and fractions are
            // truncated, e.g. 3.9 gives 3; non-numeric values throw.
            return json.getInt(name);
        } catch (JSONException ex) {
            throw new TargetException(ex);
        }
    }

    @Override
    public long getLong(String name) throws TargetException {
        try {
            return json.getLong(name);
        } catch (JSONException ex) {
            throw new TargetException(ex);
        }
    }

    @Override
    public double getDouble(String name) throws TargetException {
        try {
            return json.getDouble(name);
        } catch (JSONException ex) {
            throw new TargetException(ex);
        }
    }

    @Override
    public String getString(String name) throws TargetException {
        try {
            // Non-string values are coerced to text, e.g. 5 gives "5"; only a missing or null
            // value throws.
            return json.getString(name);
        } catch (JSONException ex) {
            throw new TargetException(ex);
        }
    }

    @Override
    public boolean getBoolean(String name) throws TargetException {
        try {
            // Accepts a boolean or the strings "true" and "false" in any letter case.
            return json.getBoolean(name);
        } catch (JSONException ex) {
            throw new TargetException(ex);
        }
    }

    @Override
    public Object optRaw(String name) {
        // Returns the raw org.json value, so unlike get a nested object comes back as JSONObject,
        // not wrapped; a missing key gives null.
        return json.opt(name);
    }

    /**
     * Wrapper arguments are copied by reparsing their JSON text; any other value goes to
     * JSONObject.put as is, where a null value removes the key.
     */
    public JsonObject put(String name, Object value) throws TargetException  {
        try {
            if (value instanceof JsonObject) {
                json.put(name, new JSONObject(value.toString()));
            } else if (value instanceof JsonArray) {
                json.put(name, new JSONArray(value.toString()));
            } else {
                json.put(name, value);
            }
        } catch (JSONException ex) {
            throw new TargetException(ex);
        }
        return this;
    }

    @Override
    public JsonObject put(String name, JsonObject value) throws TargetException {
        if (value == null) {
            // The cast selects put(String, Object); a bare null would match the JsonObject,
            // JsonArray and String overloads equally and not compile.
            return put(name, (Object) null);
        }

        try {
            // The reparsed JSONObject is neither JsonObject nor JsonArray, so the general put
            // stores it directly.
            return put(name, new JSONObject(value.toString()));
        } catch (JSONException ex) {
            throw new TargetException(ex);
        }
    }

    @Override
    public JsonObject put(String name, JsonArray value) throws TargetException {
        if (value == null) {
            return put(name, (Object) null);
        }

        try {
            return put(name, new JSONArray(value.toString()));
        } catch (JSONException ex) {
            throw new TargetException(ex);
        }
    }

    @Override
    public JsonObject put(String name, int value) throws TargetException {
        try {
            json.put(name, value);
        } catch (JSONException ex) {
            throw new TargetException(ex);
        }
        return this;
    }

    @Override
    public JsonObject put(String name, long value) throws TargetException {
        try {
            json.put(name, value);
        } catch (JSONException ex) {
            throw new TargetException(ex);
        }
        return this;
    }

    @Override
    public JsonObject put(String name, double value) throws TargetException {
        try {
            // org.json rejects NaN and infinite doubles with a JSONException, which surfaces here
            // as TargetException.
            json.put(name, value);
        } catch (JSONException ex) {
            throw new TargetException(ex);
        }
        return this;
    }

    @Override
    public JsonObject put(String name, String value) throws TargetException {
        try {
            json.put(name, value);
        } catch (JSONException ex) {
            throw new TargetException(ex);
        }
        return this;
    }

    @Override
    public JsonObject put(String name, boolean value) throws TargetException {
        try {
            json.put(name, value);
        } catch (JSONException ex) {
            throw new TargetException(ex);
        }
        return this;
    }

    @Override
    public JsonObject optObject(String name) {
        // optJSONObject gives null both for a missing key and for a value that is not an object.
        JSONObject jsonObject = json.optJSONObject(name);
        if (jsonObject != null) {
            return new JsonObjectWrapper(jsonObject);
        }
        return null;
    }

    @Override
    public JsonArray optArray(String name) {
        JSONArray jsonArray = json.optJSONArray(name);
        if (jsonArray != null) {
            return new JsonArrayWrapper(jsonArray);
        }
        return null;
    }

    @Override
    public int optInt(String name, int fallback) {
        // The fallback is returned when the key is missing or its value cannot be read as a
        // number.
        return json.optInt(name, fallback);
    }

    @Override
    public long optLong(String name, long fallback) {
        return json.optLong(name, fallback);
    }

    @Override
    public double optDouble(String name, double fallback) {
        return json.optDouble(name, fallback);
    }

    @Override
    public String optString(String name, String fallback) {
        return json.optString(name, fallback);
    }

    @Override
    public Iterator<String> keys() {
        return json.keys();
    }

    @Override
    public int length() {
        return json.length();
    }

    @Override
    public String toString() {
        // Compact JSON text; it is this text that other wrappers reparse when this object is put
        // into them.
        return json.toString();
    }

    @Override
    public void remove(String name) {
        // Removing a key that is not present leaves the object unchanged.
        json.remove(name);
    }
}
