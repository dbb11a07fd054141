package com.adobe.target.mobile;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * <B>JsonModel</B> specifies an interface for interacting with <CODE>JSON</CODE> data independently of the
 * underlying implementation, such as {@link JsonConverter}.
 * </p>
 *
 * @see JsonConverter
 */
public interface JsonModel {

    /**
     * Creates and returns a {@link JsonObject} instance with the provided contents.
     *
     * @param string <CODE>String</CODE> containing the <CODE>JSON</CODE> data.
     * @return new <CODE>JsonObject</CODE> instance containing specified <CODE>JSON</CODE> data.
     */
    JsonObject parseObject(String string);

    /**
     * Creates and returns a new <CODE>JsonObject</CODE> instance with the contents of <CODE>map</CODE>.
     *
     * @param map <CODE>Map</CODE> containing <CODE>JSON</CODE> data.
     * @return new <CODE>JsonObject</CODE> instance containing specified <CODE>JSON</CODE> data.
     */
    JsonObject fromMap(Map map);

    /**
     * Creates and returns a {@link JsonArray} instance with the provided contents.
     *
     * @param string <CODE>String</CODE> containing <CODE>JSON</CODE> data.
     * @return new <CODE>JsonArray</CODE> instance containing specified <CODE>JSON</CODE> data.
     */
    JsonArray parseArray(String string);

    /**
     * Creates and returns a {@link Map} for the <CODE>data</CODE> specified.
     *
     * @param data <CODE>JsonObject</CODE> containing <CODE>JSON</CODE> data.
     * @return new <CODE>Map</CODE> instance containing specified <CODE>JSON</CODE> data.
     */
    Map<String, String> toMap(JsonObject data);

    /** Same as {@link #parseObject(String)}. */
    default JsonObject createJSONObject(String string) {
        return parseObject(string);
    }

    /** Same as {@link #parseArray(String)}. */
    default JsonArray createJSONArray(String string) {
        return parseArray(string);
    }

    /** Same as {@link #toMap(JsonObject)}. */
    default Map<String, String> toStringMap(JsonObject data) {
        return toMap(data);
    }

    /**
     * <B>JsonObject</B> specifies an interface for interacting with implementation-specific Json Object representations.
     */
    interface JsonObject {

        /**
         * Sets <CODE>value</CODE> at specified <CODE>key</CODE> in the object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key to be set for <CODE>value</CODE>.
         * @param value
         *            {@link JsonObject} to be set at <CODE>key</CODE> location.
         * @return <CODE>JsonObject</CODE>; the object that was operated on.
         */
        JsonObject put(String key, JsonObject value);

        /**
         * Sets <CODE>value</CODE> at specified <CODE>key</CODE> in the object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key to be set for <CODE>value</CODE>.
         * @param value
         *            {@link JsonArray} to be set at <CODE>key</CODE> location.
         * @return <CODE>JsonObject</CODE>; the object that was operated on.
         */
        JsonObject put(String key, JsonArray value);

        /**
         * Sets <CODE>value</CODE> at specified <CODE>key</CODE> in the object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key to be set for <CODE>value</CODE>.
         * @param value
         *            <CODE>int</CODE> to be set at <CODE>key</CODE> location.
         * @return <CODE>JsonObject</CODE>; the object that was operated on.
         */
        JsonObject put(String key, int value);

        /**
         * Sets <CODE>value</CODE> at specified <CODE>key</CODE> in the object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key to be set for <CODE>value</CODE>.
         * @param value
         *            <CODE>long</CODE> to be set at <CODE>key</CODE> location.
         * @return <CODE>JsonObject</CODE>; the object that was operated on.
         */
        JsonObject put(String key, long value);

        /**
         * Sets <CODE>value</CODE> at specified <CODE>key</CODE> in the object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key to be set for <CODE>value</CODE>.
         * @param value
         *            <CODE>double</CODE> to be set at <CODE>key</CODE> location.
         * @return <CODE>JsonObject</CODE>; the object that was operated on.
         */
        JsonObject put(String key, double value);

        /**
         * Sets <CODE>value</CODE> at specified <CODE>key</CODE> in the object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key to be set for <CODE>value</CODE>.
         * @param value
         *            <CODE>String</CODE> to be set at <CODE>key</CODE> location.
         * @return <CODE>JsonObject</CODE>; the object that was operated on.
         */
        JsonObject put(String key, String value);

        /**
         * Sets <CODE>value</CODE> at specified <CODE>key</CODE> in the object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key to be set for <CODE>value</CODE>.
         * @param value
         *            <CODE>boolean</CODE> to be set at <CODE>key</CODE> location.
         * @return <CODE>JsonObject</CODE>; the object that was operated on.
         */
        JsonObject put(String key, boolean value);

        /**
         * Fetches optional <CODE>JsonObject</CODE> in <CODE>JsonObject</CODE> located at specified <CODE>key</CODE> in
         * the object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key whose <CODE>value</CODE> is to be fetched.
         * @return <CODE>JsonObject</CODE>; the object located at the specified <CODE>key</CODE>.
         */
        JsonObject optObject(String key);

        /**
         * Fetches <CODE>JsonObject</CODE> in <CODE>JsonObject</CODE> located at specified <CODE>key</CODE> in the
         * object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key whose <CODE>value</CODE> is to be fetched.
         * @return <CODE>JsonObject</CODE>; the object located at the specified <CODE>key</CODE>.
         */
        JsonObject getObject(String key);

        /**
         * Fetches <CODE>JsonArray</CODE> in <CODE>JsonObject</CODE> located at specified <CODE>key</CODE> in the object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key whose <CODE>value</CODE> is to be fetched.
         * @return <CODE>JsonArray</CODE>; the object located at the specified <CODE>key</CODE>.
         */
        JsonArray getArray(String key);

        /**
         * Fetches optional <CODE>JsonArray</CODE> in <CODE>JsonObject</CODE> located at specified <CODE>key</CODE> in
         * the object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key whose <CODE>value</CODE> is to be fetched.
         * @return <CODE>JsonArray</CODE>; the <CODE>JsonArray</CODE> object located at the specified <CODE>key</CODE>.
         */
        JsonArray optArray(String key);

        /**
         * Fetches <CODE>int</CODE> in <CODE>JsonObject</CODE> located at specified <CODE>key</CODE> in the object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key whose <CODE>value</CODE> is to be fetched.
         * @return <CODE>int</CODE>; the value located at the specified <CODE>key</CODE>.
         */
        int getInt(String key);

        /**
         * Fetches <CODE>long</CODE> in <CODE>JsonObject</CODE> located at specified <CODE>key</CODE> in the object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key whose <CODE>value</CODE> is to be fetched.
         * @return <CODE>long</CODE>; the value located at the specified <CODE>key</CODE>.
         */
        long getLong(String key);

        /**
         * Fetches <CODE>double</CODE> in <CODE>JsonObject</CODE> located at specified <CODE>key</CODE> in the object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key whose <CODE>value</CODE> is to be fetched.
         * @return <CODE>double</CODE>; the value located at the specified <CODE>key</CODE>.
         */
        double getDouble(String key);

        /**
         * Fetches <CODE>String</CODE> in <CODE>JsonObject</CODE> located at specified <CODE>key</CODE> in the object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key whose <CODE>value</CODE> is to be fetched.
         * @return <CODE>String</CODE>; the value located at the specified <CODE>key</CODE>.
         */
        String getString(String key);

        /**
         * Fetches <CODE>boolean</CODE> in <CODE>JsonObject</CODE> located at specified <CODE>key</CODE> in the object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key whose <CODE>value</CODE> is to be fetched.
         * @return <CODE>boolean</CODE>; the value located at the specified <CODE>key</CODE>.
         */
        boolean getBoolean(String key);

        /**
         * Fetches optional value in <CODE>JsonObject</CODE> located at specified <CODE>key</CODE> in the object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key whose <CODE>value</CODE> is to be fetched.
         * @return implementation specific; the value located at the specified <CODE>key</CODE>.
         */
        Object optRaw(String key);

        /**
         * Fetches optional <CODE>int</CODE> in <CODE>JsonObject</CODE> located at specified <CODE>key</CODE> in the
         * object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key whose <CODE>value</CODE> is to be fetched.
         * @param defaultValue
         *            <CODE>int</CODE> denoting the default value.
         * @return <CODE>int</CODE>; the value located at the specified <CODE>key</CODE> or the default value if no value
         *         was found.
         */
        int optInt(String key, int defaultValue);

        /**
         * Fetches optional <CODE>long</CODE> in <CODE>JsonObject</CODE> associated with specified <CODE>key</CODE> in
         * the object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key whose <CODE>value</CODE> is to be fetched.
         * @param defaultValue
         *            <CODE>long</CODE> denoting the default value.
         * @return <CODE>long</CODE>; the value associated with the specified <CODE>key</CODE> or the default value if
         *         no value was found.
         */
        long optLong(String key, long defaultValue);

        /**
         * Fetches optional <CODE>double</CODE> in <CODE>JsonObject</CODE> associated with specified <CODE>key</CODE> in
         * the object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key whose <CODE>value</CODE> is to be fetched.
         * @param defaultValue
         *            <CODE>double</CODE> denoting the default value.
         * @return <CODE>double</CODE>; the value associated with the specified <CODE>key</CODE> or the default value if
         *         no value was found.
         */
        double optDouble(String key, double defaultValue);

        /**
         * Fetches optional <CODE>String</CODE> in <CODE>JsonObject</CODE> associated with specified <CODE>key</CODE> in
         * the object.
         * 
         * @param key
         *            <CODE>String</CODE> denoting key whose <CODE>value</CODE> is to be fetched.
         * @param defaultValue
         *            <CODE>String</CODE> representing the default value.
         * @return <CODE>String</CODE>; the value associated with the specified <CODE>key</CODE> or the default value if
         *         no value was found.
         */
        String optString(String key, String defaultValue);

        /**
         * Returns an {@link Iterator} for the keys in the object.
         * 
         * @return {@link Iterator}; object containing keys in <CODE>JsonObject</CODE>.
         */
        Iterator<String> keys();

        /**
         * Removes entry keyed by <CODE>key</CODE> from <CODE>JsonObject</CODE>.
         * 
         * @param key
         *            <CODE>String</CODE> denoting the key to be removed from <CODE>JsonObject</CODE>.
         */
        void remove(String key);

        /**
         * Returns the length of keys in the <CODE>JsonObject</CODE>.
         * 
         * @return <CODE>int</CODE> containing length of keys in <CODE>JsonObject</CODE>.
         */
        int length();

        /**
         * Gets the value object associated with a key.
         *
         * @param key <CODE>String</CODE> denoting the name of the property
         * @return <CODE>Object</CODE> containing the value associated with key.
         **/
        Object get(String key);

        /** Same as {@link #optRaw(String)}. */
        default Object opt(String key) {
            return optRaw(key);
        }

        /** Same as {@link #optObject(String)}. */
        default JsonObject optJsonObject(String key) {
            return optObject(key);
        }

        /** Same as {@link #optArray(String)}. */
        default JsonArray optJsonArray(String key) {
            return optArray(key);
        }

        /** Same as {@link #optObject(String)}: <CODE>null</CODE> when there is no object at <CODE>key</CODE>. */
        default JsonObject getJSONObject(String key) {
            return optObject(key);
        }

        /** Same as {@link #getArray(String)}. */
        default JsonArray getJSONArray(String key) {
            return getArray(key);
        }

        /** Same as {@link #getArray(String)}. */
        default JsonArray getJsonArray(String key) {
            return getArray(key);
        }

        /** Same as {@link #optString(String, String)}. */
        default String getOptional(String key, String defaultValue) {
            return optString(key, defaultValue);
        }
    }

    /**
     * <B>JsonArray</B> specifies an interface for interacting with implementation-specific Json Array representations.
     */
    interface JsonArray {

        /**
         * Appends the specified <CODE>jsonObject</CODE> to the <CODE>JsonArray</CODE> implementation.
         *
         * @param jsonObject
         *            {@link JsonObject} to be appended.
         * @return <CODE>JsonArray</CODE>; the JsonArray to which the <CODE>jsonObject</CODE> was appended.
         */
        JsonArray append(JsonObject jsonObject);

        /**
         * Fetches a <CODE>JsonObject</CODE> in <CODE>JsonArray</CODE> located at specified <CODE>index</CODE>.
         *
         * @param index
         *            <CODE>int</CODE> denoting the index whose <CODE>value</CODE> is to be fetched.
         * @return <CODE>JsonObject</CODE>; the value located at the specified <CODE>index</CODE>.
         */
        JsonObject getObject(int index);


        /**
         * Appends the specified {@code String} to the object.
         *
         * @param string <CODE>String</CODE> to be appended to <CODE>JsonArray</CODE>
         * @return <CODE>JsonArray</CODE>; the JsonArray to which the <CODE>value</CODE> was appended.
         */
        JsonArray appendString(String string);

        /**
         * Returns the length of <CODE>JsonArray</CODE>.
         * @return <CODE>int</CODE> denoting the size of the <CODE>JsonArray</CODE> object.
         */
        int length();

        /**
         * Gets the object associated with a particular index.
         *
         * @param index <CODE>int</CODE> denoting the index in the object.
         * @return <CODE>Object</CODE> containing the value associated with the index.
         **/
        Object get(int index);

        /** Same as {@link #getObject(int)}. */
        default JsonObject getJsonObject(int index) {
            return getObject(index);
        }

        /** Same as {@link #getObject(int)}. */
        default JsonObject getJSONObject(int index) {
            return getObject(index);
        }

        /** Same as {@link #appendString(String)}. */
        default JsonArray put(String string) {
            return appendString(string);
        }

        /** Same as {@link #append(JsonObject)}. */
        default JsonArray put(JsonObject jsonObject) {
            return append(jsonObject);
        }
    }

    /**
     * Creates and returns a {@link List} for the <CODE>jsonArray</CODE>.
     *
     * @param jsonArray <CODE>JsonArray</CODE> containing <CODE>JSON</CODE> data.
     * @return new <CODE>List</CODE> instance containing specified <CODE>JSON</CODE> data.
     */
    List toList(JsonArray jsonArray);

    /**
     * Creates and returns a new {@link JsonObject} instance with the contents of {@code map}.
     *
     * @param map <CODE>Map</CODE> containing <CODE>JSON</CODE> data.
     * @return new <CODE>JsonObject</CODE> instance containing specified <CODE>JSON</CODE> data.
     */
    JsonObject toJsonObject(Map<?, ?> map);
}
