package com.adobe.target.mobile.core;

import android.support.annotation.IntRange;

import java.util.HashSet;
import java.util.Set;

/**
 * Handles management of active state ids.
 */
public class IdRegistry {
    private static Set<Integer> activeIds = new HashSet<Integer>();
    // initialize activeId to 0
    private static int activeId = 0;

    /**
     * Sets current active state id to newId, if it is not the same.
     * @param newId id to set to.
     * @return true if new
     */
    public static synchronized boolean setActiveId(@IntRange(from = 0) int newId) {
        // Setting the same id again returns false and changes nothing.
        if (newId == activeId) {
            return false;
        }

        activeId = newId;
        if (activeId != 0) {
            activeIds.add(activeId);
        }
        return true;
    }

    public static synchronized int getActiveId() {
        return activeId;
    }

    public static synchronized void reset() {
        activeId = 0;
        activeIds.clear();
    }
}
