package com.adobe.target.mobile.platform;

import android.app.Application;

import com.adobe.target.mobile.TargetVEC;

/**
 * The example app's Application: it starts the HTTP engine, as an app does.
 */
public class HttpExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        TargetVEC.registerExtension(this);
    }
}
