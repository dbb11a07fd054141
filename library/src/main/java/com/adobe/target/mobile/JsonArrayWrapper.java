/*
 * Wraps an org.json JSONArray behind the JsonModel.JsonArray interface. Reads hand back nested
 * objects and arrays wrapped again, and writes turn JsonModel values back into org.json values by
 * serialising and reparsing them, so the array stores copies. Every JSON error is rethrown as an
 * unchecked TargetException.
 */
package com.adobe.target.mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonArrayWrapper implements JsonModel.JsonArray {
    private JSONArray array;

    JsonArrayWrapper(JSONArray array) {
        this.array = array;
    }

    @Override
    public Object get(int index) {
        try {
            Object obj = array.get(index);
            if (obj instanceof JSONObject) {
                return new JsonObjectWrapper(((JSONObject) obj));
            } else if (obj instanceof JSONArray) {
                return new JsonArrayWrapper((JSONArray) obj);
            } else {
                return array.get(index);
            }
        } catch (JSONException e) {
            // JSON errors are rethrown as the unchecked TargetException.
            throw new TargetException(e);
        }
    }

    /**
     * Wrappers are stored as fresh parses of their toString output, so later changes to the passed
     * wrapper do not reach this array.
     */
    public JsonModel.JsonArray put(int index, Object val) {
        try {
            if (val instanceof JsonModel.JsonObject) {
                array.put(index, new JSONObject(val.toString()));
            } else if (val instanceof JsonModel.JsonArray) {
                array.put(index, new JSONArray(val.toString()));
            } else {
                array.put(index, val);
            }

            return this;
        } catch (Exception e) {
            throw new TargetException(e);
        }
    }

    @Override
    public JsonModel.JsonArray append(JsonModel.JsonObject val) {
        // Writing at the current length adds the object as the new last element; with 3 elements
        // it goes to index 3.
        return this.putObject(this.array.length(), val);
    }

    /**
     * A null object is written as a null element; otherwise it is reparsed into a JSONObject
     * before put.
     */
    public JsonModel.JsonArray putObject(int index, JsonModel.JsonObject val) {
        if (val == null) {
            return this.put(index, (Object) null);
        } else {
            try {
                return this.put(index, new JSONObject(val.toString()));
            } catch (JSONException e) {
                throw new TargetException(e);
            }
        }
    }

    @Override
    public JsonModel.JsonArray appendString(String val) {
        return this.putString(this.array.length(), val);
    }

    public JsonModel.JsonArray putString(int index, String val) {
        try {
            this.array.put(index, val);
            return this;
        } catch (Exception e) {
            throw new TargetException(e);
        }
    }

    /**
     * Throws TargetException when the element is not a JSON object or the index is out of range.
     */
    @Override
    public JsonModel.JsonObject getObject(int index) {
            try {
                return new JsonObjectWrapper(array.getJSONObject(index));
            } catch (JSONException e) {
                throw new TargetException(e);
            }
    }

    @Override
    public int length() {
        return array.length();
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
