package com.adobe.target.mobile;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class TargetViews {

    /**
     * Process-wide map keyed by the lower-cased view name. Entries are never removed here.
     */
    private static final ConcurrentMap<String, TargetView> registry = new ConcurrentHashMap<String, TargetView>();

    /**
     * Attempts to save the view into the registry.  If a view is already present
     * the view that is currently saved in the registry is returned. If no
     * view is present the new view is returned.
     * <p>
     * The lower-cased name is used as the registry mapping name.
     *
     * @param name Identifier associated with the Target view
     */
    static TargetView getOrCreate(final String name) {
        // A null or empty name yields null, so callers must check the result.
        if (TargetUtils.isNullOrEmpty(name)) {
            return null;
        }

        // all name references are case insensitive
        final String mappingName = name.toLowerCase();

        // A candidate is built on every call and is dropped when a view already exists, so
        // concurrent callers share one instance.
        final TargetView newView = new TargetView(mappingName);

        // put if absent will only add a value into the map if one is not present,
        // the existing value is returned or null if there was no mapping present
        TargetView currentView = registry.putIfAbsent(mappingName, newView);

        // if current view is null, there was no entry and the newView was stored,
        // if current view is not null, there was an existing View stored
        currentView = currentView == null ? registry.get(mappingName) : currentView;

        return currentView;
    }

    /**
     * Returns the keys of the enabled views associated with the specified view namespace.
     *
     * @param namespace Identifier associated with a view namespace
     */
    static Set<String> getEnabledKeys(final String namespace) {
        Set<String> viewKeys = new HashSet<String>();

        if (TargetUtils.isNullOrEmpty(namespace)) {
            return viewKeys;
        }

        // Iteration over a ConcurrentHashMap doesn't throw on concurrent changes, but it may miss
        // views added during the loop.
        Set<Map.Entry<String, TargetView>> viewEntries = TargetViews.registry.entrySet();

        for (Map.Entry<String, TargetView> aView : viewEntries) {
            // Matching is exact and case-sensitive on the resolved name. Views never resolved have
            // a null name and never match.
            if (namespace.equals(aView.getValue().getResolvedName())) {
                if (aView.getValue().isEnabled()) {
                    viewKeys.add(aView.getKey());
                }
            }
        }
        return viewKeys;
    }

    /**
     * Disables all views associated with the specified view namespace.
     *
     * @param namespace Identifier associated with a view namespace
     */
    static void disableByName(String namespace) {
        if (TargetUtils.isNullOrEmpty(namespace)) {
            return;
        }

        // Views are only disabled, not removed, so getOrCreate still returns them.
        for (TargetView view : registry.values()) {
            if (namespace.equals(view.getResolvedName())) {
                view.setEnabled(false);
            }
        }
    }
}
