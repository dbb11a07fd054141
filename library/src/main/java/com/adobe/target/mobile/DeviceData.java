/*
 * Collects the message type, client id, app info and device info into one object, and turns that
 * object into a JSON object. Each value is read once from shared static sources when the object is
 * constructed. toJsonObject writes only the fields that hold something, and it nests the app and
 * device info by parsing their toString text back into JSON.
 */
package com.adobe.target.mobile;

import com.adobe.target.mobile.networking.NaradaClientService;

/**
 * DeviceData contains the information related to the application and the device
 * on which the application is running at the moment.
 */
@SuppressWarnings("unused")
public class DeviceData {
    private String type;
    private String clientId;
    private AppInfo appInfo;
    private DeviceInfo deviceInfo;
    private static final AuthoringConfig authoringConfig = AuthoringConfig.getInstance();
    private static final JsonModel jsonFactory = new JsonConverter();

    /**
     * Each value is taken at construction time, so deviceInfo stays null if
     * DeviceInfoProvider.initialize has not run yet.
     */
    public DeviceData() {
        type = NaradaClientService.MessageType.AD.name();
        clientId = authoringConfig.getNaradaClientId();
        appInfo = AppInfoHolder.getInfo();
        deviceInfo = DeviceInfoProvider.getDeviceInfo();
    }

    String getType() {
        return type;
    }

    String getClientId() {
        return clientId;
    }

    AppInfo getAppInfo() {
        return appInfo;
    }

    DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Serialises the given instance, not this one. A null argument gives null, and a
     * TargetException during parsing is logged and also gives null.
     */
    public JsonModel.JsonObject toJsonObject(final DeviceData deviceData) {

        if (deviceData == null) {
            return null;
        }

        try {
            final JsonModel.JsonObject deviceJsonObject = jsonFactory.parseObject("{}");
            if (!TargetUtils.isNullOrEmpty(deviceData.getType())) {
                deviceJsonObject.put("type", deviceData.getType());
            }
            if (!TargetUtils.isNullOrEmpty(deviceData.getClientId())) {
                deviceJsonObject.put("clientId", deviceData.getClientId());
            }
            if (deviceData.getAppInfo() != null) {
                deviceJsonObject.put("appInfo", (jsonFactory.parseObject(deviceData.getAppInfo().toString())));
            }
            if (deviceData.getDeviceInfo() != null) {
                // DeviceInfo.toString writes every field as a quoted string, so numbers such as
                // apiLevel arrive here as strings.
                deviceJsonObject.put("deviceInfo", (jsonFactory.parseObject(deviceData.getDeviceInfo().toString())));
            }

            return deviceJsonObject;
        } catch (TargetException ex) {
            Logger.debug(TargetConstants.TAG, "Unable to create DeviceData" + ex);
            return null;
        }
    }
}
