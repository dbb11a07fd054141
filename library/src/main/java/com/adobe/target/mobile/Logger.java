package com.adobe.target.mobile;

import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.MobileCore;

class Logger {

    /**
     * Logs the message with TAG and level error
     *
     * @param tag   Tag of the message
     * @param message   Message to log
     */
    static void logError(String tag, String message) {
        // Whether the line appears depends on the log level set in MobileCore.
        MobileCore.log(LoggingMode.ERROR, tag, message);
    }

    /**
     * Logs the message with TAG and level warning
     *
     * @param tag   Tag of the message
     * @param message   Message to log
     */
    static void logWarning(String tag, String message) {
        MobileCore.log(LoggingMode.WARNING, tag, message);
    }

    /**
     * Logs the message with TAG and level debug
     *
     * @param tag   Tag of the message
     * @param message   Message to log
     */
    static void logDebug(String tag, String message) {
        MobileCore.log(LoggingMode.DEBUG, tag, message);
    }

    /**
     * With args, the tag and message become the format string. For example, ("count %d", 3) gives
     * TAG + " Debug : count 3". Without args, the message is not formatted and has no tag prefix.
     */
    static void logDebugFormat(String message, Object... args) {
        if (args != null && args.length > 0) {
            message = String.format(String.format("%s Debug : %s", TargetConstants.TAG, message), args);
        } else {
            message = " Debug : " + message;
        }

        logDebug(TargetConstants.TAG, message);
    }

    /**
     * Same rules as logDebugFormat, at warning level.
     */
    static void logWarningFormat(String message, Object... args) {
        if (args != null && args.length > 0) {
            message = String.format(String.format("%s Warning : %s", TargetConstants.TAG, message), args);
        } else {
            message = " Warning : " + message;
        }

        logWarning(TargetConstants.TAG, message);
    }

    static void error(String tag, String message) {
        logError(tag, message);
    }

    /**
     * Logs the message at error level under the SDK's TAG.
     */
    static void error(String message) {
        logError(TargetConstants.TAG, message);
    }

    static void warn(String tag, String message) {
        logWarning(tag, message);
    }

    static void warning(String tag, String message) {
        logWarning(tag, message);
    }

    static void debug(String tag, String message) {
        logDebug(tag, message);
    }

    /**
     * The core has no info level, so info lines are logged at debug level.
     */
    static void info(String tag, String message) {
        logDebug(tag, message);
    }

    /**
     * Same rules as logDebugFormat.
     */
    static void info(String message, Object... args) {
        logDebugFormat(message, args);
    }
}
