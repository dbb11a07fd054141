/*
 * Reads the app's package name, version name, version code, label and current locale from an
 * Android Context. It keeps them in static fields, together with an AppInfo built from them. init
 * must run before getInfo or getPackageName, which otherwise return null, and a later init call
 * overwrites every value. When the package manager cannot find the package, the readers fall back
 * to "N/A" instead of throwing; the locale reader returns null when the configuration or its
 * locale is missing.
 */
package com.adobe.target.mobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Collects application information from the context
 */
public class AppInfoHolder {
    /**
     * Static state shared by all callers and written only by init.
     */
    private static AppInfo info;
    private static String locale;
    private static String appName;
    private static String versionName;
    private static String versionCode;
    private static String packageName;

    public static void init(final Context context) {
        packageName = readPackageName(context);
        versionName = readVersionName(context);
        versionCode = readVersionCode(context);
        appName = readAppName(context);
        locale = readLocale(context);
        // Platform is always the literal "android"; the accept language is null when readLocale
        // finds no configuration or locale.
        info = new AppInfo.Builder(packageName, versionCode, appName)
                .setVersionName(versionName)
                .setPlatform("android")
                .setDefaultAcceptLanguage(locale)
                .build();
    }

    public static AppInfo getInfo() {
        return info;
    }

    static String getPackageName() {
        return packageName;
    }

    private static String readPackageName(final Context context) {
        return context.getPackageName();
    }

    private static String readVersionName(final Context context) {
        // Stays "N/A" when the package lookup throws NameNotFoundException.
        String versionName = "N/A";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(readPackageName(context), 0);
            // Appending "" turns a null versionName into the string "null" rather than a null
            // reference.
            versionName = packageInfo.versionName + "";
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TargetConstants.TAG, "Error while retrieving app version name : " + e);
        }
        return versionName;
    }

    private static String readVersionCode(final Context context) {
        String versionCode = "N/A";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(readPackageName(context), 0);
            // versionCode is an int, so concatenation yields its decimal text, e.g. 42 becomes
            // "42".
            versionCode = packageInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TargetConstants.TAG, "Error while retrieving app version code : " + e);
        }
        return versionCode;
    }

    static String readAppName(final Context context) {
        String applicationName = "N/A";
        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup leaves applicationInfo null, so the "N/A" default is returned.
            applicationInfo = null;
        }
        if (applicationInfo != null) {
            // getApplicationLabel returns a CharSequence, styled when the label resource is.
            applicationName = packageManager.getApplicationLabel(applicationInfo).toString();
        }
        return applicationName;
    }

    private static String readLocale(final Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration == null) {
            return null;
        }
        Locale locale = configuration.locale;
        if (locale == null) {
            return null;
        }

        // Locale.toString uses underscores, e.g. en_US; swapping them for hyphens gives en-US, the
        // form used in Accept-Language values.
        return locale.toString().replace('_', '-');
    }
}
