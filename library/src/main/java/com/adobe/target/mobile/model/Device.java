/*
 * Immutable snapshot of device details, created only through the nested Builder because the
 * constructor is private. The Builder's constructor takes the device name, id and model number;
 * every other value is set through chained with-methods and copied field by field into the Device
 * on build. After that, the getters are the only way to read the values, and toString prints all
 * eleven of them.
 */
package com.adobe.target.mobile.model;

import android.support.annotation.Keep;

@Keep
public class Device {
    private String deviceName;
    private String deviceId;
    private String modelNumber;
    private String vendorName;
    private String brandName;
    private String osVersionName;
    private String osVersionNumber;
    private String platform;
    /**
     * apiLevel, emulatorConfidence and density are primitives, so a Device built without setting
     * them reports 0 or 0.0 rather than null.
     */
    private int apiLevel;
    private int emulatorConfidence;
    private float density;

    private Device(Builder builder) {
        deviceName = builder.deviceName;
        deviceId = builder.deviceId;
        modelNumber = builder.modelNumber;
        vendorName = builder.vendorName;
        brandName = builder.brandName;
        osVersionName = builder.osVersionName;
        osVersionNumber = builder.osVersionNumber;
        this.platform = builder.platform;
        this.apiLevel = builder.apiLevel;
        this.emulatorConfidence = builder.emulatorConfidence;
        this.density = builder.density;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getOsVersionName() {
        return osVersionName;
    }

    public String getOsVersionNumber() {
        return osVersionNumber;
    }

    public String getPlatform() {
        return platform;
    }

    public int getApiLevel() {
        return apiLevel;
    }

    public int getEmulatorConfidence() {
        return emulatorConfidence;
    }

    public float getDensity() {
        return density;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and numbers are printed bare; a null string prints
        // as null inside the quotes.
        return "Device{" +
                "deviceName='" + deviceName + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", modelNumber='" + modelNumber + '\'' +
                ", vendorName='" + vendorName + '\'' +
                ", brandName='" + brandName + '\'' +
                ", osVersionName='" + osVersionName + '\'' +
                ", osVersionNumber='" + osVersionNumber + '\'' +
                ", platform='" + platform + '\'' +
                ", apiLevel=" + apiLevel +
                ", emulatorConfidence=" + emulatorConfidence +
                ", density=" + density +
                '}';
    }

    public static class Builder {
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
         * The three constructor arguments are stored as given; null is accepted and passed through
         * to the Device.
         */
        public Builder(String deviceName, String deviceId, String modelNumber) {
            this.deviceName = deviceName;
            this.deviceId = deviceId;
            this.modelNumber = modelNumber;
        }

        /**
         * Every with-method stores its argument without checks and returns the same Builder, so
         * calls chain and a repeated call keeps the last value.
         */
        public Builder withVendorName(String vendorName) {
            this.vendorName = vendorName;
            return this;
        }

        public Builder withBrandName(String brandName) {
            this.brandName = brandName;
            return this;
        }

        public Builder withOsVersionName(String osVersionName) {
            this.osVersionName = osVersionName;
            return this;
        }

        public Builder withOsVersionNumber(String osVersionNumber) {
            this.osVersionNumber = osVersionNumber;
            return this;
        }

        public Builder withPlatform(String platform) {
            this.platform = platform;
            return this;
        }

        /**
         * No range is enforced on the API level, confidence or density; any int or float is kept.
         */
        public Builder withApiLevel(int apiLevel) {
            this.apiLevel = apiLevel;
            return this;
        }

        public Builder withEmulatorConfidence(int emulatorConfidence) {
            this.emulatorConfidence = emulatorConfidence;
            return this;
        }

        public Builder withDensity(float density) {
            this.density = density;
            return this;
        }

        /**
         * The Device copies the Builder's values at this moment, so changing the Builder afterward
         * does not affect Devices already built.
         */
        public Device build() {
            return new Device(this);
        }
    }
}
