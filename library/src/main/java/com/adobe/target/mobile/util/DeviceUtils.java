package com.adobe.target.mobile.util;

import android.content.Context;

import com.adobe.target.mobile.DeviceInfoProvider;
import com.adobe.target.mobile.model.Device;
import com.google.gson.Gson;

/**
 * Facts about the device for the HTTP engine, gathered by {@link DeviceInfoProvider}.
 */
public class DeviceUtils {
    public static String deviceId;
    public static String model;
    public static float density;

    private static Device device;

    public static void init(Context context) {
        DeviceInfoProvider.initialize(context);
        // The event engine's record has the same fields as the model, so it converts one to one.
        Gson gson = new Gson();
        device = gson.fromJson(gson.toJsonTree(DeviceInfoProvider.getDeviceInfo()), Device.class);
        deviceId = device.getDeviceId();
        model = device.getModelNumber();
        density = device.getDensity();
    }

    public static Device getDevice() {
        return device;
    }
}
