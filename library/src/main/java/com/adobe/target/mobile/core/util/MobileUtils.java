/*
 * Shared static helpers: two single-thread executors, error logging to the Android log under one
 * tag, the current time in whole seconds, token substitution in strings, and lookup of the cache
 * directory through the editor's application. Debug and warning logging calls are accepted but
 * produce no output.
 */
package com.adobe.target.mobile.core.util;

import android.util.Log;

import com.adobe.target.mobile.core.AdobeTargetUIEditor;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MobileUtils {

    /**
     * Each executor runs its tasks one at a time, in the order they were submitted, on its own
     * thread; a task on the primary executor can run at the same time as one on the secondary
     * executor.
     */
    public static ExecutorService primaryExecutor = Executors.newSingleThreadExecutor();
    public static ExecutorService secondaryExecutor = Executors.newSingleThreadExecutor();

    private final static String TAG = "TargetMobile";

    // Debug logging is disabled
    public static void logDebug(String message, Object... args) {
    }

    public static void logError(String message, Object... args) {
        // The message is used as a format string only when args are given, so a literal % in a
        // message without args is logged as written; with args, "x=%d" and 5 log "TargetMobile
        // Error : x=5".
        if (args != null && args.length > 0) {
            Log.e(TAG, String.format("TargetMobile Error : " + message, args));
        } else {
            Log.e(TAG, "TargetMobile Error : " + message);
        }
    }

    // Warning logging is disabled
    public static void logWarning(String message, Object... args) {
    }

    public static long currentTimeSeconds() {
        // Integer division truncates, so 1999 ms gives 1 and 999 ms gives 0.
        return System.currentTimeMillis() / 1000;
    }

    public static String expandTokens(String str, Map<String, String> tokens) {
        try {
            // Replacements run in the map's iteration order on the running result, so text
            // inserted by an early value can be replaced again by a later key. A null map, key or
            // value throws inside the try; the error is swallowed and the string as substituted so
            // far is returned.
            for (Map.Entry<String, String> data : tokens.entrySet()) {
                str = str.replace(data.getKey(), data.getValue());
            }
        } catch (Exception e) {
            logDebug("Unable to expand tokens (%s)", e.toString());
        }
        return str;
    }


    /**
     * Getting the cache directory of current application
     *
     * @return the cache directory, or null if the app context is missing
     */
    public static File getCacheDirectory() {
        if (AdobeTargetUIEditor.getInstance().getApplication() != null) {
            return AdobeTargetUIEditor.getInstance().getApplication().getCacheDir();
        }

        MobileUtils.logError("Error getting cache directory. Missing app context");
        return null;
    }
}
