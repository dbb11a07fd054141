/*
 * Keeps the SDK's settings in one private SharedPreferences file behind a single static instance.
 * initialize must create that instance before getInstance is used, or getInstance throws
 * TargetException. Every setter writes one key through the shared editor and calls apply, and
 * every getter reads that key back with its own default. Maps and TargetParameters are stored as
 * JSON strings: setters serialize them through the JsonModel adapter and TargetParameterMapper,
 * and getters parse the stored string with the same adapter. hasCachedOffers and hasClientCode
 * work out their answers from other stored values and have no key of their own.
 */
package com.adobe.target.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * This is a utility class that is used to set/read all the shared preference
 * variables that are required by Target SDK.
 */
public class AuthoringConfig {


    // **********************************************************
    // Private members
    // **********************************************************
    private static AuthoringConfig instance;
    /**
     * The preference file that every getter reads; its name and private mode are fixed in the
     * constructor.
     */
    private SharedPreferences prefs;
    /**
     * One editor is made at construction and reused by every setter. Each apply commits whatever
     * is pending on it, so getters see the value at once while the disk write happens in the
     * background.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Converts between Maps, JSON objects and strings for the config data, the request parameters
     * and the lifecycle data.
     */
    private JsonModel pJsonAdapter;


    private AuthoringConfig(final Context context) {
        prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        pJsonAdapter = new JsonConverter();
    }


    /**
     * Each call builds a new instance on the given context and replaces the previous one. It must
     * run before any getInstance call.
     */
    public static void initialize(final Context context) {


        instance = new AuthoringConfig(context);
    }

    /**
     * Throws instead of building an instance lazily, because the preference file needs a Context
     * and only initialize receives one.
     */
    static AuthoringConfig getInstance() {
        if (instance == null) {
            throw new TargetException("Please initialize TargetPreferences at least once");
        }

        return instance;
    }


    /**
     * Stores the whole map as one JSON string under "config_data", replacing any earlier map
     * rather than merging into it.
     */
    void setConfigData(final Map<String, String> configData) {

        prefsEditor.putString("config_data",
                pJsonAdapter.toJsonObject(configData).toString()).apply();
    }

    /**
     * Reads the JSON string back and converts it to a map. When nothing was ever stored, the
     * string handed to parseObject is the null default.
     */
    Map<String, String> getConfigData() {
        final String configDataStr =
                prefs.getString("config_data", null);
        final JsonModel.JsonObject json = pJsonAdapter.parseObject(configDataStr);
        return pJsonAdapter.toMap(json);
    }

    /**
     * Returns "N/A" until a name has been stored.
     */
    String getBaseActivityName() {
        return prefs.getString("base_activity_name", "N/A");
    }

    void setBaseActivityName(final String baseActivityName) {

        prefsEditor.putString("base_activity_name", baseActivityName).apply();
    }

    String getNaradaUrl() {
        return prefs.getString("narada_url", null);
    }

    void setNaradaUrl(final String currentMobilePropertyToken) {

        prefsEditor.putString("narada_url",
                String.format("wss://narada-%s.socket.example", currentMobilePropertyToken)).apply();
    }

    String getNaradaClientId() {
        return prefs.getString("narada_client_id", null);
    }

    void setNaradaClientId(final String clientId) {

        prefsEditor.putString("narada_client_id", clientId).apply();
    }

    String getNaradaWebclientId() {
        return prefs.getString("narada_webclient_id", null);
    }

    void setNaradaWebclientId(final String webclientId) {

        prefsEditor.putString("narada_webclient_id", webclientId).apply();
    }

    /**
     * Defaults to false until set.
     */
    boolean getNaradaSelected() {
        return prefs.getBoolean("narada_selected", false);
    }

    void setNaradaSelected(final boolean naradaSelected) {

        prefsEditor.putBoolean("narada_selected", naradaSelected).apply();
    }

    /**
     * Like the base activity name, this defaults to "N/A" when never set.
     */
    String getLastActivityDestroyed() {
        return prefs.getString("last_activity_destroyed", "N/A");
    }

    void setLastActivityDestroyed(final String lastActivityDestroyed) {
        prefsEditor.putString("last_activity_destroyed", lastActivityDestroyed).apply();
    }

    /**
     * An empty parameter object is stored as null. SharedPreferences treats putString with null as
     * removing the key, so getRequestParamsGlobal later reads its null default rather than "{}".
     */
    void setRequestParamsGlobal(final TargetParameters targetParameters) {
        final JsonModel.JsonObject requestParamsGlobal = TargetParameterMapper.
                parametersToJson(targetParameters, pJsonAdapter);

        String requestParamsGlobalStr = null;
        if (!TargetUtils.isEmptyObject(requestParamsGlobal)) {
            requestParamsGlobalStr = requestParamsGlobal.toString();
        }

        prefsEditor.putString("request_params_global", requestParamsGlobalStr).apply();
    }

    /**
     * Reverses setRequestParamsGlobal: it parses the stored JSON and maps it back to
     * TargetParameters with the same mapper and adapter.
     */
    TargetParameters getRequestParamsGlobal() {
        final String requestParamsGlobalStr =
                prefs.getString("request_params_global", null);
        final JsonModel.JsonObject requestParamsGlobal = pJsonAdapter.parseObject(requestParamsGlobalStr);

        return TargetParameterMapper.jsonToParameters(requestParamsGlobal, pJsonAdapter);
    }

    /**
     * Same steps as setRequestParamsGlobal but under "request_params", so the two parameter sets
     * are stored independently.
     */
    void setRequestParams(final TargetParameters targetParameters) {
        final JsonModel.JsonObject requestParams = TargetParameterMapper.
                parametersToJson(targetParameters, pJsonAdapter);

        String requestParamsStr = null;
        if (!TargetUtils.isEmptyObject(requestParams)) {
            requestParamsStr = requestParams.toString();
        }

        prefsEditor.putString("request_params", requestParamsStr).apply();
    }

    TargetParameters getRequestParams() {
        final String requestParamsStr =
                prefs.getString("request_params", null);
        final JsonModel.JsonObject requestParams = pJsonAdapter.parseObject(requestParamsStr);

        return TargetParameterMapper.jsonToParameters(requestParams, pJsonAdapter);
    }

    /**
     * The string is stored unparsed. getLifeCycleContextData later expects it to be a JSON object
     * holding the lifecycle context data entry.
     */
    void setLifeCycleParams(final String lifeCycleParams) {
        prefsEditor.putString("life_cycle_params", lifeCycleParams).apply();
    }
    /**
     * Returns only the nested context-data object of the stored lifecycle JSON, converted to a
     * map. It returns null when parsing yields no object.
     */
    Map<String, String> getLifeCycleContextData() {
        final String lifeCycleParams =
                prefs.getString("life_cycle_params", null);
        final JsonModel.JsonObject lifeCycleParamsJson = pJsonAdapter.parseObject(lifeCycleParams);

        if (lifeCycleParamsJson != null) {
            return pJsonAdapter.toMap(lifeCycleParamsJson.getObject(
                    TargetKeys.LifecycleKey.LIFECYCLE_CONTEXT_DATA.getValue()));
        }
        return null;
    }

    void setIdentityParams(final String identityParams) {
        prefsEditor.putString("identity_params", identityParams).apply();
    }

    /**
     * Defaults to an empty string, not null, unlike most string getters here.
     */
    String getMarketingCloudVisitorId() {
        return prefs.getString("marketing_cloud_visitor_id", "");
    }

    void setMarketingCloudVisitorId(final String marketingCloudVisitorId) {

        prefsEditor.putString("marketing_cloud_visitor_id", marketingCloudVisitorId).apply();
    }

    /**
     * Auto fetch defaults to on, while background fetch defaults to off.
     */
    boolean getTargetAutoFetch() {
        return prefs.getBoolean("target_auto_fetch", true);
    }

    void setTargetAutoFetch(final boolean targetAutoFetch) {

        prefsEditor.putBoolean("target_auto_fetch", targetAutoFetch).apply();
    }

    boolean getTargetFetchBackground() {
        return prefs.getBoolean("target_fetch_background", false);
    }

    void setTargetFetchBackground(final boolean targetFetchBackground) {

        prefsEditor.putBoolean("target_fetch_background", targetFetchBackground).apply();
    }

    /**
     * True when the screen does not wait for a fetch: auto fetch is off or fetching runs in the
     * background, so the views show the offers cached so far.
     */
    boolean hasCachedOffers() {
        // With both defaults (auto fetch on, background off) this is false. Turning auto fetch off
        // or background fetch on makes it true.
        return !getTargetAutoFetch() || getTargetFetchBackground();
    }

    String getTargetAtProperty() {
        return prefs.getString("target_at_property", null);
    }

    void setTargetAtProperty(final String targetAtProperty) {

        prefsEditor.putString("target_at_property", targetAtProperty).apply();
    }

    /**
     * Only the presence of the "target.clientCode" key is checked, so a stored empty value still
     * counts. An empty map gives false before the key lookup runs.
     */
    boolean hasClientCode() {
        final Map<String, String> configData = getConfigData();
        return !TargetUtils.isMapEmpty(configData) &&
            configData.containsKey("target.clientCode");
    }

    /**
     * Defaults to an empty string.
     */
    String getGlobalPrivacy() {
        return prefs.getString("global_privacy", "");
    }

    void setGlobalPrivacy(final String globalPrivacy) {
        prefsEditor.putString("global_privacy", globalPrivacy).apply();
    }

    /**
     * Preview mode defaults to off.
     */
    boolean getPreviewMode() {
        return prefs.getBoolean("preview_mode", false);
    }

    void setPreviewMode(final boolean previewMode) {
        prefsEditor.putBoolean("preview_mode", previewMode).apply();
    }
}
