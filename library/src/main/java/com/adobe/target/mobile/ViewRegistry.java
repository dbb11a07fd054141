/*
 * Process-wide, thread-safe store of non-preview views keyed by name, filled by
 * PrefetchManager.processViews; a later put for a name replaces the earlier view.
 */
package com.adobe.target.mobile;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class ViewRegistry {
    private static final ConcurrentMap<String, Mbox> views =
            new ConcurrentHashMap<>();

    static Mbox getView(final String viewName) {
        return views.get(viewName);
    }

    static void putView(final String viewName, final Mbox mbox) {
        views.put(viewName, mbox);
    }
}
