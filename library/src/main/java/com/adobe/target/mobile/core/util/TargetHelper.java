/*
 * Helpers for edit actions: one matches an action to its undo counterpart by enum name, and one
 * coerces untyped content into a string map, falling back to an empty map when the content does
 * not fit.
 */
package com.adobe.target.mobile.core.util;

import android.util.Log;

import com.adobe.target.mobile.core.ViewConstants;

import java.util.Collections;
import java.util.Map;

public class TargetHelper {
    public static final String TAG = TargetHelper.class.getName();

    public static boolean isUndoAction(ViewConstants.Actions setAction, ViewConstants.Actions undoAction) {
        // Matching ignores letter case: an action named X matches an undo action named undoX or
        // UNDOX.
        return ("undo" + setAction.name()).equalsIgnoreCase(undoAction.name());
    }

    /**
     * Convert Object types to Map<String, String> types
     */
    public static Map<String, String> asStringMap(Object content) {
        Map<String, String> map;
        try {
            // This cast only checks for a Map. The enhanced for loops below cast each key and
            // value to String, so a non-String entry throws ClassCastException there. A null
            // content throws NullPointerException at keySet; any of these cases ends in the empty
            // map.
            map = (Map<String, String>) content;
            // ensure map types are correct
            for (String key : map.keySet()) {
            }
            for (String val : map.values()) {
            }
        } catch (Exception e) {
            Log.w(TAG,"Unexpected setStyle content");
            // The empty map is immutable, so callers cannot add entries to this fallback.
            map = Collections.emptyMap();
        }
        return map;
    }
}
