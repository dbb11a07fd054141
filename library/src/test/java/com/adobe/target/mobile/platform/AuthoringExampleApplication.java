package com.adobe.target.mobile.platform;

import android.app.Application;

import com.adobe.target.mobile.TargetManager;
import com.adobe.target.mobile.TargetVEC;

/**
 * The authoring example app's Application: it starts the engine named by the system property
 * "engine" ("http", the default, or "event"), as an app does.
 */
public class AuthoringExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if ("event".equals(System.getProperty("engine"))) {
            TargetManager.init(this);
        } else {
            TargetVEC.registerExtension(this);
        }
    }
}
