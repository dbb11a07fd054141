/*
 * Keeps one shared MboxState per lowercased mbox name in a static concurrent map. Entries are
 * created on first request and are never removed here. Callers can list the visible entries tied
 * to a component, or hide all of them at once.
 */
package com.adobe.target.mobile.core;

import android.support.annotation.NonNull;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class MboxRegistry {

    private static final ConcurrentMap<String, MboxState> registry = new ConcurrentHashMap<String, MboxState>();

    public static MboxState getOrCreate(@NonNull String name) {
        name = name.toLowerCase();
        // putIfAbsent returns null when it stored the new state, so the stored value is read back;
        // otherwise the existing state wins and the extra one is dropped. Concurrent callers for
        // "Home" and "home" therefore get the same instance.
        MboxState state = registry.putIfAbsent(name, new MboxState(name));
        return state == null ? registry.get(name) : state;
    }

    /**
     * Matches on the mbox's component name, not its name; null matches nothing.
     */
    public static Set<String> findVisibleMboxes(String componentName) {
        if (componentName == null) {
            return new HashSet<String>();
        }

        Set<String> result = new HashSet<String>();

        for(Map.Entry<String,MboxState> pair : registry.entrySet()) {
            if(componentName.equals(pair.getValue().getComponentName()) && pair.getValue().isVisible()) {
                // Adds the map key, which is the lowercased name, not the original spelling.
                result.add(pair.getKey());
            }
        }

        return result;
    }

    public static void hideMboxes(@NonNull String componentName) {
        for (MboxState mbox: registry.values()) {
            // Mboxes whose component name is still null never match. Entries stay in the registry
            // and are only marked not visible.
            if (componentName.equals(mbox.getComponentName())) {
                mbox.setVisible(false);
            }
        }
    }
}
