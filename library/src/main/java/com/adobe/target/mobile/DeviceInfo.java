/*
 * Holds a set of device properties that no member changes after construction, and it can only be
 * filled through DeviceInfoBuilder. The builder's constructor takes the name, id and model, its
 * setters chain by returning the builder, and build copies every value into a new DeviceInfo.
 * toString writes the fields as flat JSON text, which DeviceData parses back when it serialises
 * the device.
 */
package com.adobe.target.mobile;

/**
 * DeviceInfo contains the information related to the different properties of
 * the device on which the application is running at the moment
 */
@SuppressWarnings("unused")
class DeviceInfo {
    private String deviceName;
    private String deviceId;
    private String modelNumber;
    private String vendorName;
    private String brandName;
    private String osVersionName;
    private String osVersionNumber;
    private String platform;
    private int apiLevel;
    /**
     * When DeviceInfoProvider builds this, it is the EmulatorDetector score. That score gives one
     * point for each of the seven build values matched against its list of emulator values, plus
     * one for charging on AC power, so it runs from 0 to 8.
     */
    private int emulatorConfidence;
    /**
     * Display density scale factor; it is 0 when the builder never set it.
     */
    private float density;

    /**
     * Private, so build is the only way to create an instance. It copies every builder field,
     * including the null and 0 defaults left by setters that were never called.
     */
    private DeviceInfo(final DeviceInfoBuilder builder) {
        deviceName = builder.deviceName;
        deviceId = builder.deviceId;
        modelNumber = builder.modelNumber;
        vendorName = builder.vendorName;
        brandName = builder.brandName;
        osVersionName = builder.osVersionName;
        osVersionNumber = builder.osVersionNumber;
        platform = builder.platform;
        apiLevel = builder.apiLevel;
        emulatorConfidence = builder.emulatorConfidence;
        density = builder.density;
    }

    /**
     * Builds the JSON text by hand and appends each value as it is between quotes, numbers
     * included. For example, apiLevel 29 becomes "apiLevel":"29", and a null field becomes the
     * text null inside quotes.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();

        builder.append("{");
        builder.append("\"deviceName\":\"");
        builder.append(deviceName);

        builder.append("\",");
        builder.append("\"deviceId\":\"");
        builder.append(deviceId);

        builder.append("\",");
        builder.append("\"modelNumber\":\"");
        builder.append(modelNumber);

        builder.append("\",");
        builder.append("\"vendorName\":\"");
        builder.append(vendorName);

        builder.append("\",");
        builder.append("\"brandName\":\"");
        builder.append(brandName);

        builder.append("\",");
        builder.append("\"osVersionName\":\"");
        builder.append(osVersionName);

        builder.append("\",");
        builder.append("\"osVersionNumber\":\"");
        builder.append(osVersionNumber);

        builder.append("\",");
        builder.append("\"platform\":\"");
        builder.append(platform);

        builder.append("\",");
        builder.append("\"apiLevel\":\"");
        builder.append(apiLevel);

        builder.append("\",");
        builder.append("\"emulatorConfidence\":\"");
        builder.append(emulatorConfidence);

        builder.append("\",");
        builder.append("\"density\":\"");
        builder.append(density);
        // Closes the quote of the last value; each earlier value is closed by the quote-comma
        // written before the next key.
        builder.append("\"");

        builder.append('}');

        return builder.toString();
    }

    /**
     * DeviceInfoBuilder is builder class for DeviceInfo
     */
    static class DeviceInfoBuilder {
        private String deviceName;
        private String deviceId;
        private String modelNumber;
        private String vendorName;
        private String brandName;
        private String osVersionName;
        private String osVersionNumber;
        private String platform;
        private int apiLevel;
        private int emulatorConfidence;
        private float density;

        /**
         * The three values every DeviceInfo starts with; every other field stays null or 0 until
         * its setter is called.
         */
        DeviceInfoBuilder(final String deviceName, final String deviceId, final String modelNumber) {
            this.deviceName = deviceName;
            this.deviceId = deviceId;
            this.modelNumber = modelNumber;
        }

        DeviceInfoBuilder setVendorName(final String vendorName) {
            this.vendorName = vendorName;
            return this;
        }

        DeviceInfoBuilder setBrandName(final String brandName) {
            this.brandName = brandName;
            return this;
        }

        DeviceInfoBuilder setOsVersionName(final String osVersionName) {
            this.osVersionName = osVersionName;
            return this;
        }

        DeviceInfoBuilder setOsVersionNumber(final String osVersionNumber) {
            this.osVersionNumber = osVersionNumber;
            return this;
        }

        DeviceInfoBuilder setPlatform(final String platform) {
            this.platform = platform;
            return this;
        }

        DeviceInfoBuilder setApiLevel(int apiLevel) {
            this.apiLevel = apiLevel;
            return this;
        }

        DeviceInfoBuilder setEmulatorConfidence(int emulatorConfidence) {
            this.emulatorConfidence = emulatorConfidence;
            return this;
        }

        DeviceInfoBuilder setDensity(float density) {
            this.density = density;
            return this;
        }

        /**
         * Each call makes a new DeviceInfo, so one builder can produce several instances with the
         * same values.
         */
        DeviceInfo build() {
            return new DeviceInfo(this);
        }
    }
}
