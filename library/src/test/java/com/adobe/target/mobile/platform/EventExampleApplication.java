package com.adobe.target.mobile.platform;

import android.app.Application;

import com.adobe.target.mobile.TargetManager;

/**
 * The example app's Application for the event engine: starts the engine, as an app does.
 */
public class EventExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        TargetManager.init(this);
    }
}
