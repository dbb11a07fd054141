/*
 * Holds a snapshot of app metadata strings and renders it as JSON-style text in toString. Values
 * enter only through the nested Builder. Its constructor takes the package name, version code and
 * app name, and chained setters add version name, platform and accept language. build then copies
 * every field into a new AppInfo. AppInfo has no setters, so a built instance keeps the values it
 * was built with.
 */
package com.adobe.target.mobile;

/**
 * AppInfo stores basic information about the client app, collected from the AppInfoHolder class.
 */
class AppInfo {
    private String packageName;
    private String versionName;
    private String versionCode;
    private String appName;
    private String platform;
    private String defaultAcceptLanguage;

    @Override
    public String toString() {
        // Fields are joined by string concatenation, so a null field is written as the text null
        // inside quotes, e.g. "versionName":"null".
        return "{" +
                "\"appName\":\"" + appName + "\"" + "," +
                   "\"packageName\":\"" + packageName + "\"" + "," +
                   "\"platform\":\"" + platform + "\"" + "," +
                   "\"versionName\":\"" + versionName + "\"" + "," +
                   "\"versionCode\":\"" + versionCode + "\"" + "," +
                   "\"defaultAcceptLanguage\":\"" + defaultAcceptLanguage + "\"" +
                '}';
    }

    /**
     * Private, so instances come only from Builder.build(); fields are copied one by one, so later
     * setter calls on the same builder do not change this instance.
     */
    private AppInfo(Builder builder) {
        packageName = builder.packageName;
        versionCode = builder.versionCode;
        appName = builder.appName;
        versionName = builder.versionName;
        platform = builder.platform;
        defaultAcceptLanguage = builder.defaultAcceptLanguage;
    }

    static class Builder {
        private String platform;
        private String packageName;
        private String versionName;
        private String versionCode;
        private String appName;
        private String defaultAcceptLanguage;

        /**
         * The three required values are taken here; platform, version name and accept language
         * stay null unless their setters are called.
         */
        Builder(final String packageName, final String versionCode, final String appName) {
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.appName = appName;
        }

        /**
         * Each setter returns the same builder so calls can be chained, as AppInfoHolder.init
         * does.
         */
        Builder setVersionName(final String versionName) {
            this.versionName = versionName;
            return this;
        }

        Builder setPlatform(final String platform) {
            this.platform = platform;
            return this;
        }

        Builder setDefaultAcceptLanguage(final String language) {
            this.defaultAcceptLanguage = language;
            return this;
        }

        AppInfo build() {
            return new AppInfo(this);
        }
    }
}
