package com.adobe.target.mobile.util;

import android.content.Context;
import android.os.Build;

import com.adobe.target.mobile.AppInfoHolder;
import com.adobe.target.mobile.model.App;
import com.google.gson.Gson;

/**
 * Facts about the host app for the HTTP engine, gathered by {@link AppInfoHolder}.
 */
public class AppUtils {
    public static String appId;
    public static String language;
    public static String osVersion;

    private static App app;

    public static void init(Context context) {
        AppInfoHolder.init(context);
        // The event engine's record has the same fields as the model, so it converts one to one.
        Gson gson = new Gson();
        app = gson.fromJson(gson.toJsonTree(AppInfoHolder.getInfo()), App.class);
        appId = app.getPackageName();
        language = app.getDefaultAcceptLanguage();
        osVersion = Build.VERSION.RELEASE;
    }

    public static App getApp() {
        return app;
    }
}
