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
     * Sets current active state id to newState, if it is not the same.
     * @param newState state to set to.
     * @return true if new
     */
    public static synchronized boolean setActiveId(@IntRange(from = 0) int newState) {
        // Setting the same id again returns false and changes nothing.
        if (newState == activeId) {
            return false;
        }

        activeId = newState;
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
