package com.adobe.target.mobile;

import com.adobe.target.mobile.OfferConstants.OfferAction;

import java.util.Collections;
import java.util.Map;

/**
 * Helpers for comparing offer actions and reading style content.
 */
class OfferHelper {

    /**
     * True when the candidate's type is "undo" followed by the original's type, ignoring case.
     * Both arguments must be non-null.
     */
    static boolean isUndoOf(final OfferAction original, final OfferAction candidate) {
        return ("undo" + original.getType()).equalsIgnoreCase(candidate.getType());
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> toStyleMap(final Object content) {
        try {
            // The unchecked cast itself checks nothing. Null content throws in the loop, and the
            // exception is caught below.
            Map<String, String> map = (Map<String, String>) content;
            // Iterating casts every key and value, so a map holding other types is rejected.
            for (String key : map.keySet()) {
            }
            for (String value : map.values()) {
            }
            return map;

        } catch (Exception e) {
            Logger.error(TargetConstants.TAG, "Unexpected setStyle content");
            // On failure returns an empty, immutable map.
            return Collections.emptyMap();
        }
    }
}
