package com.adobe.target.mobile;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * DeviceInfoProvider calculates the device specific information
 */
public class DeviceInfoProvider {

    private static boolean isEmulator;
    /**
     * This runs at class load, before initialize sets isEmulator, so the emulator fallback in
     * getDeviceModel cannot apply here.
     */
    private static String deviceModel = getDeviceModel();
    private static String androidId;
    private static float density;

    private static DeviceInfo deviceInfo;

    /**
     * This method collects the device information using the given context
     *
     * @param context @{@link Context} application context
     */
    public static void initialize(final Context context) {
        final String osVersionNumber = Build.VERSION.RELEASE;
        final String brandName = Build.BRAND;
        final String vendorName = Build.MANUFACTURER;
        final int apiLevel = Build.VERSION.SDK_INT;
        final int emulatorConfidence = new EmulatorDetector(context).getEmulatorScore();
        final String osVersionName = getOsName();
        final String platform = "android";

        // A score above 2 (three or more matching signals) counts as an emulator.
        isEmulator = emulatorConfidence > 2;

        final String deviceName = getBluetoothName(context);

        androidId = readAndroidId(context);
        density = readDensity(context);

        // BRAND goes to brand name and MANUFACTURER to vendor name.
        deviceInfo = new DeviceInfo.DeviceInfoBuilder(deviceName, androidId, deviceModel)
                .setBrandName(brandName)
                .setApiLevel(apiLevel)
                .setEmulatorConfidence(emulatorConfidence)
                .setOsVersionNumber(osVersionNumber)
                .setDensity(density)
                .setOsVersionName(osVersionName)
                .setPlatform(platform)
                .setVendorName(vendorName)
                .build();
    }

    /**
     * This method returns the calculated information about the device
     *
     * @return @{@link DeviceInfo} containing the finger print of the device on which the application is running at the moment
     */
    public static DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * This method returns the bluetooth name for the device
     *
     * @param context @{@link Context} application context
     * @return @{@link String} bluetooth name of the device
     */
    private static String getBluetoothName(final Context context) {
        String name = null;
        try {
            // Any failure leaves the name empty, after which the secure and system settings are
            // tried in turn.
            name = BluetoothAdapter.getDefaultAdapter().getName();
        } catch (Exception ex) {
            Logger.debug(TargetConstants.TAG, "Error while retrieving device name from bluetooth adapter");
        }

        if (name == null || name.isEmpty()) {
            name = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
        }

        if (name == null || name.isEmpty()) {
            name = Settings.System.getString(context.getContentResolver(), "device_name");
        }

        if (name == null || name.isEmpty()) {
            name = isEmulator ? "Emulator" : "N/A";
        }

        return name;
    }

    /**
     * This method returns the model for the device
     *
     * @return @{@link String} model of the device
     */
    private static String getDeviceModel() {
        if (Build.MODEL != null && !Build.MODEL.trim().isEmpty()) {
            return Build.MODEL;
        } else if (isEmulator) {
            return "Emulator for Android";
        }

        return "N/A";
    }

    /**
     * This method returns the androidId for the device
     *
     * @return @{@link String} android id of the device
     */
    private static String readAndroidId(final Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * This method returns the os name of the device
     *
     * @return @{@link String} name of the device
     */
    private static String getOsName() {
        try {
            // The OS name is the name of the version code whose value is the SDK level; none found
            // falls back to N/A.
            for (Field field : Build.VERSION_CODES.class.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getInt(null) == Build.VERSION.SDK_INT) {
                    return field.getName();
                }
            }
        } catch (Exception ex) {
            Logger.warning(TargetConstants.TAG, "Error while retrieving os name : " + ex);
        }
        return "N/A";
    }

    /**
     * This method reads the display density for the device
     *
     * @return density of the device
     */
    private static float readDensity(final Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    static String getAndroidId() {
        return androidId;
    }

    static  float getDensity() {
        return density;
    }
}
