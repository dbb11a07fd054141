/*
 * Holds constants shared by the package: the log tag, the image format used for Base64
 * screenshots, privacy status strings, named small integers, and a table that renames lifecycle
 * context-data keys.
 */
package com.adobe.target.mobile;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class TargetConstants {

    /**
     * Every log call in the package uses this tag, which is the simple class name of
     * TargetVECExtension.
     */
    static final String TAG = TargetVECExtension.class.getSimpleName();
    /**
     * bitmapToBase64 compresses with this format.
     */
    static final Bitmap.CompressFormat IMAGE_FORMAT = Bitmap.CompressFormat.JPEG;

    /**
     * Each status carries its lowercase string; isPrivacyOptedIn compares the configured value
     * against OPTEDIN's string.
     */
    public enum PrivacyStatus {
        OPTEDIN("optedin"),
        OPTEDOUT("optedout"),
        OPTUNKNOWN("optunknown");

        private String value;

        PrivacyStatus(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Named integer values read through getValue.
     */
    enum Quantity {
        THOUSANDS(1000),
        THREE(3),
        FOUR(4),
        SIXTY(60),
        HUNDRED(100),
        MAX_COLOR_VALUE(255);

        private int value;

        Quantity(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Maps lowercase lifecycle keys to their "a."-prefixed names; mergeContextData renames keys
     * found here and passes any other key through unchanged. It is filled once in the static block
     * below.
     */
    public static final Map<String, String> CONTEXT_DATA_KEY_MAP;

    static {
        CONTEXT_DATA_KEY_MAP = new HashMap<>();
        CONTEXT_DATA_KEY_MAP.put("installevent", "a.InstallEvent");
        CONTEXT_DATA_KEY_MAP.put("launchevent", "a.LaunchEvent");
        CONTEXT_DATA_KEY_MAP.put("crashevent", "a.CrashEvent");
        CONTEXT_DATA_KEY_MAP.put("upgradeevent", "a.UpgradeEvent");
        CONTEXT_DATA_KEY_MAP.put("dailyenguserevent", "a.DailyEngUserEvent");
        CONTEXT_DATA_KEY_MAP.put("monthlyenguserevent", "a.MonthlyEngUserEvent");
        CONTEXT_DATA_KEY_MAP.put("installdate", "a.InstallDate");
        CONTEXT_DATA_KEY_MAP.put("launches", "a.Launches");
        CONTEXT_DATA_KEY_MAP.put("prevsessionlength", "a.PrevSessionLength");
        CONTEXT_DATA_KEY_MAP.put("dayssincefirstuse", "a.DaysSinceFirstUse");
        CONTEXT_DATA_KEY_MAP.put("dayssincelastuse", "a.DaysSinceLastUse");
        CONTEXT_DATA_KEY_MAP.put("hourofday", "a.HourOfDay");
        CONTEXT_DATA_KEY_MAP.put("dayofweek", "a.DayOfWeek");
        CONTEXT_DATA_KEY_MAP.put("osversion", "a.OSVersion");
        CONTEXT_DATA_KEY_MAP.put("appid", "a.AppID");
        CONTEXT_DATA_KEY_MAP.put("dayssincelastupgrade", "a.DaysSinceLastUpgrade");
        CONTEXT_DATA_KEY_MAP.put("launchessinceupgrade", "a.LaunchesSinceUpgrade");
        CONTEXT_DATA_KEY_MAP.put("advertisingidentifier", "a.adid");
        CONTEXT_DATA_KEY_MAP.put("devicename", "a.DeviceName");
        CONTEXT_DATA_KEY_MAP.put("resolution", "a.Resolution");
        CONTEXT_DATA_KEY_MAP.put("carriername", "a.CarrierName");
        CONTEXT_DATA_KEY_MAP.put("locale", "a.locale");
        CONTEXT_DATA_KEY_MAP.put("runmode", "a.RunMode");
        CONTEXT_DATA_KEY_MAP.put("ignoredsessionlength", "a.ignoredSessionLength");
    }

}
