/*
 * Wraps one private SharedPreferences file as a process-wide singleton that keeps SDK settings,
 * identifiers, preview state and request parameters across restarts. init must run before
 * getInstance, which throws otherwise. Every setter writes through a single Editor created in the
 * constructor, and every getter reads the SharedPreferences directly, with a fixed default when
 * the key is absent. Structured values such as the config map and TargetParameters are stored as
 * JSON strings by Gson and parsed back on each read.
 */
package com.adobe.target.mobile.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.target.mobile.TargetParameters;
import com.adobe.target.mobile.util.ConfigUtil;
import com.adobe.target.mobile.TargetKeys;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Stores all the data that needs to be persisted across app restarts
 * This includes
 * 1. config data
 * 2. base activity name
 * 3. preview state - restart flag, preview params, narada client ids,
 *    preview deeplink and last activity destroyed
 * 4. target session id and timestamp
 * 5. target edge host and timestamp
 * 6. target tntId and 3rd party id
 */
public class TargetPreferences {

  /**
   * The anonymous TypeToken subclass keeps the Map<String, String> generic type at runtime so Gson
   * can deserialize into it; config and lifecycle reads both use it.
   */
  private static final Type MAP_TYPE = new TypeToken<Map<String, String>>() {}.getType();

  private static TargetPreferences instance;
  /**
   * A single editor is shared by all setters, and each setter applies or commits its own edit at
   * once, so no edits are left pending between calls.
   */
  private SharedPreferences.Editor editor;
  private SharedPreferences prefs;

  private static Gson GSON = new Gson();

  private TargetPreferences(Context context) {
    prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    editor = prefs.edit();
  }

  public static void init(Context context) {
    // Calling init again replaces the instance; references obtained earlier keep the old object,
    // which still writes to the same preferences file.
    instance = new TargetPreferences(context);
  }

  /**
   * Throws a RuntimeException rather than returning null when init has not yet run.
   */
  public static TargetPreferences getInstance() {
    if (instance == null) {
      throw new RuntimeException("Please initialize TargetPreferences at least once");
    }

    return instance;
  }

  public void setConfigData(Map<String, String> configData) {
    String serializedPrefs = GSON.toJson(configData);
    // apply() updates the in-memory values at once and writes to disk in the background, so a
    // getter called right after sees the new value.
    editor.putString("config_data", serializedPrefs).apply();
  }

  public Map<String, String> getConfigData() {
    String serializedPrefs = prefs.getString("config_data", null);
    // Gson returns null for a null string, so this stays null until setConfigData has run.
    return GSON.fromJson(serializedPrefs, MAP_TYPE);
  }

  public String getBaseActivityName() {
    // Unset reads give the literal "N/A" rather than null, and the same holds for
    // getLastActivityDestroyed.
    return prefs.getString("base_activity_name", "N/A");
  }

  public void setBaseActivityName(String activityName) {
    editor.putString("base_activity_name", activityName).apply();
  }

  public String getTargetSessionId() {
    return prefs.getString("target_session_id", null);
  }

  public void setTargetSessionId(String targetSessionId) {
    editor.putString("target_session_id", targetSessionId).apply();
  }

  public Long getTargetSessionIdTimestamp() {
    // The return type is a boxed Long, but it is never null: unset reads give 0.
    return prefs.getLong("target_session_id_timestamp", 0);
  }

  public void setTargetSessionIdTimestamp(long timestamp) {
    editor.putLong("target_session_id_timestamp", timestamp).apply();
  }

  public String getTargetEdgeHost() {
    return prefs.getString("target_edge_host", null);
  }

  public void setTargetEdgeHost(String targetEdgeHost) {
    editor.putString("target_edge_host", targetEdgeHost).apply();
  }

  public Long getTargetEdgeHostTimestamp() {
    return prefs.getLong("target_edge_host_timestamp", 0);
  }

  public void setTargetEdgeHostTimestamp(long timestamp) {
    editor.putLong("target_edge_host_timestamp", timestamp).apply();
  }

  public String getTargetTntId() {
    return prefs.getString("target_tnt_id", null);
  }

  public void setTargetTntId(String targetTntId) {
    editor.putString("target_tnt_id", targetTntId).apply();
  }

  public String getTarget3rdPartyId() {
    return prefs.getString("target_3rd_party_id", null);
  }

  public void setTarget3rdPartyId(String target3rdPartyId) {
    editor.putString("target_3rd_party_id", target3rdPartyId).apply();
  }

  public String getNaradaUrl() {
    return prefs.getString("narada_url", null);
  }

  public void setNaradaUrl(String cluster) {
    // The cluster is substituted into a fixed websocket URL pattern and the finished URL is
    // stored, so getNaradaUrl returns the full URL, not the cluster.
    String url = String.format("wss://narada-%s.messaging.example", cluster);
    editor.putString("narada_url", url).apply();
  }

  public String getNaradaClientId() {
    return prefs.getString("narada_client_id", null);
  }

  public void setNaradaClientId(String clientId) {
    editor.putString("narada_client_id", clientId).apply();
  }

  public String getNaradaWebclientId() {
    return prefs.getString("narada_webclient_id", null);
  }

  public void setNaradaWebclientId(String webclientId) {
    editor.putString("narada_webclient_id", webclientId).apply();
  }

  public boolean isNaradaSelected() {
    return prefs.getBoolean("narada_selected", false);
  }

  public void setNaradaSelected(boolean selected) {
    editor.putBoolean("narada_selected", selected).apply();
  }

  public boolean isRestartForPreview() {
    return prefs.getBoolean("restart_for_preview", false);
  }

  public void setRestartForPreview(boolean restartForPreview) {
    // commit() writes synchronously and blocks until the value is stored, unlike the apply() calls
    // elsewhere, so the flag is on disk before this returns.
    editor.putBoolean("restart_for_preview", restartForPreview).commit();
  }

  public String getPreviewParams() {
    return prefs.getString("preview_params", null);
  }

  public void setPreviewParams(String params) {
    // Committed synchronously as well, like the restart flag.
    editor.putString("preview_params", params).commit();
  }

  public String getLastActivityDestroyed() {
    return prefs.getString("last_activity_destroyed", "N/A");
  }

  public void setLastActivityDestroyed(String activityName) {
    editor.putString("last_activity_destroyed", activityName).apply();
  }

  public String getPreviewDeeplink() {
    return prefs.getString("preview_deeplink", null);
  }

  public void setPreviewDeeplink(String previewDeeplink) {
    editor.putString("preview_deeplink", previewDeeplink).apply();
  }

  public void setGlobalRequestParams(final TargetParameters params) {
    final String serializedRequestParams = GSON.toJson(params);
    editor.putString("request_params_global", serializedRequestParams).apply();
  }

  public TargetParameters getGlobalRequestParams() {
    final String serializedRequestParams = prefs.getString("request_params_global", null);
    // Gson rebuilds TargetParameters by reflection from the stored JSON, and returns null when
    // nothing was stored.
    return GSON.fromJson(serializedRequestParams, TargetParameters.class);
  }

  public void setRequestParams(final TargetParameters params) {
    final String serializedRequestParams = GSON.toJson(params);
    // Stored under a separate key from the global parameters, so the two sets are read and written
    // independently.
    editor.putString("request_params", serializedRequestParams).apply();
  }

  public TargetParameters getRequestParams() {
    final String serializedRequestParams = prefs.getString("request_params", null);
    return GSON.fromJson(serializedRequestParams, TargetParameters.class);
  }

  public void setLifeCycleParams(String params) {
    editor.putString("life_cycle_params", params).apply();
  }

  public Map<String, String> getLifeCycleContextData() {
    String lifeCycleParams = prefs.getString("life_cycle_params", null);
    // When this yields null, the method returns null before looking up any key.
    JsonObject jsonObject = ConfigUtil.parseJsonObject(lifeCycleParams);

    if (jsonObject == null) return null;

    JsonElement lifeCycleContextData =
        jsonObject.get(TargetKeys.LifecycleKey.LIFECYCLE_CONTEXT_DATA.getValue());

    // If the context-data key is missing, get returns null, and Gson maps a null element to a null
    // map.
    return GSON.fromJson(lifeCycleContextData, MAP_TYPE);
  }

  public void setIdentityParams(String params) {
    editor.putString("identity_params", params).apply();
  }

  public JsonObject getIdentityParams() {
    String identityParams = prefs.getString("identity_params", null);
    return ConfigUtil.parseJsonObject(identityParams);
  }

  public String getMarketingCloudVisitorId() {
    return prefs.getString("marketing_cloud_visitor_id", "");
  }

  public void setMarketingCloudVisitorId(String marketingCloudVisitorId) {
    editor.putString("marketing_cloud_visitor_id", marketingCloudVisitorId).apply();
  }

  public int getEnvironmentId() {
    // Returns 0 when no environment id has been stored.
    return prefs.getInt("environment_id", 0);
  }

  public void setEnvironmentId(int environmentId) {
    editor.putInt("environment_id", environmentId).apply();
  }

  public boolean isTargetAutoFetch() {
    // Defaults to true, unlike the other boolean flags here, which default to false.
    return prefs.getBoolean("target_auto_fetch", true);
  }

  public void setTargetAutoFetch(boolean targetAutoFetch) {
    editor.putBoolean("target_auto_fetch", targetAutoFetch).apply();
  }

  public boolean isTargetFetchBackground() {
    return prefs.getBoolean("target_fetch_background", false);
  }

  public void setTargetFetchBackground(boolean targetFetchBackground) {
    editor.putBoolean("target_fetch_background", targetFetchBackground).apply();
  }

  public String getTargetAtProperty() {
    return prefs.getString("target_at_property", null);
  }

  public void setTargetAtProperty(String atProperty) {
    editor.putString("target_at_property", atProperty).apply();
  }

  public String getAnalyticsTrackingServer() {
    return prefs.getString("analytics_tracking_server", null);
  }

  public void setAnalyticsTrackingServer(String trackingServer) {
    editor.putString("analytics_tracking_server", trackingServer).apply();
  }

  public int getTargetRequestTimeout() {
    // The value is in milliseconds, with 2000 when nothing has been stored.
    return prefs.getInt("target_request_timeout", 2000);
  }

  public void setTargetRequestTimeout(int timeout) {
    // Input is in seconds and is stored in milliseconds: 5 becomes 5000, while 0 or a negative
    // value falls back to 2000 ms, the same as the getter's default.
    timeout = timeout > 0 ? timeout * 1000 : 2000;
    editor.putInt("target_request_timeout", timeout).apply();
  }

  public boolean isForceLocalConfig() {
    return prefs.getBoolean("force_local_config", false);
  }

  public void setForceLocalConfig(boolean forceLocalConfig) {
    editor.putBoolean("force_local_config", forceLocalConfig).apply();
  }

  public boolean hasClientCode() {
    Map<String, String> configMap = getConfigData();
    // Only the presence of the key is checked; its value is not inspected.
    return !ConfigUtil.isEmpty(configMap) && configMap.containsKey("target.clientCode");
  }

  public String getGlobalPrivacy() {
    return prefs.getString("global_privacy", "");
  }

  public void setGlobalPrivacy(String globalPrivacy){
    editor.putString("global_privacy", globalPrivacy).apply();
  }
}
