/*
 * Immutable description of the host app, built only through its Builder because the constructor is
 * private. The Builder's constructor takes the package name, version code and app name; version
 * name, platform and default accept language are optional and stay null unless set. @Keep marks
 * the class to be kept by code shrinking.
 */
package com.adobe.target.mobile.model;

import android.support.annotation.Keep;

@Keep
public class App {
    private String packageName;
    private String versionCode;
    private String versionName;
    private String appName;
    private String platform;
    private String defaultAcceptLanguage;

    private App(Builder builder) {
        packageName = builder.packageName;
        versionCode = builder.versionCode;
        appName = builder.appName;
        versionName = builder.versionName;
        this.platform = builder.platform;
        this.defaultAcceptLanguage = builder.defaultAcceptLanguage;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getAppName() {
        return appName;
    }

    public String getPlatform() {
        return platform;
    }

    public String getDefaultAcceptLanguage() {
        return defaultAcceptLanguage;
    }


    public static class Builder {
        private String packageName;
        private String versionCode;
        private String appName;
        private String versionName;
        private String platform;
        private String defaultAcceptLanguage;

        /**
         * Fields not given here or through a with-method are null in the built App.
         */
        public Builder(String packageName,String versionCode,String appName){
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.appName = appName;
        }

        /**
         * Each with-method returns this so calls can be chained before build; a later call for the
         * same field overwrites the earlier value.
         */
        public Builder withVersionName(String versionName){
            this.versionName = versionName;
            return this;
        }

        public Builder withPlatform(String platform){
            this.platform = platform;
            return this;
       }

        public Builder withDefaultAcceptLanguage(String defaultAcceptLanguage){
            this.defaultAcceptLanguage = defaultAcceptLanguage;
            return this;
        }

      /**
       * Each call creates a new App from the Builder's current values, so one Builder can make
       * several instances.
       */
      public App build(){
            return new App(this);
      }
    }
}
