/*
 * Remembers, per mbox name, the click listener each click-metric view had, so that listener can
 * later be put back. cacheClickListeners resolves each click metric's selector in the activity and
 * records the view's current listener, or null when it has none. restoreClickListeners resolves
 * the same selectors again and sets the recorded listeners back, and clear drops an mbox's entry.
 * The state is a static concurrent map shared by all callers.
 */
package com.adobe.target.mobile;

import android.app.Activity;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches the OnClickListeners of an mbox's click metric views and restores them
 */
class ClickListenerCache {

    /**
     * Outer map is keyed by mbox name; each inner map, keyed by selector, is a plain HashMap built
     * in full before it is stored and replaced whole on the next cache call.
     */
    private static final Map<String, Map<String, View.OnClickListener>> listenerMap = new ConcurrentHashMap<>();

    static void cacheClickListeners(final Mbox mbox, Activity activity) {
        // Requires a non-null mbox with a non-empty key and name; anything else is logged and
        // ignored.
        if (mbox == null || TargetUtils.isNullOrEmpty(mbox.getKey()) || TargetUtils.isNullOrEmpty(mbox.getName())) {
            Logger.debug(TargetConstants.TAG, "Discarding invalid view");
            return;
        }
        if (mbox.getMetrics() == null) {
            return;
        }
        Map<String, View.OnClickListener> viewClickListeners = new HashMap<>();
        for (EventRecord metric : mbox.getMetrics()) {
            if (metric == null || !metric.isClick()) {
                continue;
            }
            View view = ViewSelectors.findViewBySelector(metric.getSelector(), activity);
            if (view == null) {
                continue;
            }
            // Recording null for a view without a listener lets restore set null back, removing
            // any listener added in between.
            if (view.hasOnClickListeners()) {
                viewClickListeners.put(metric.getSelector(), ViewTreeUtils.getOnClickListener(view));
            } else {
                viewClickListeners.put(metric.getSelector(), null);
            }
        }
        // Replaces any earlier entry for the same name, even with an empty map when no click view
        // was found.
        listenerMap.put(mbox.getName(), viewClickListeners);
    }

    static View.OnClickListener getListener(final String mBoxName, final String selector) {
        Map<String, View.OnClickListener> viewClickListeners = listenerMap.get(mBoxName);
        if (viewClickListeners == null) {
            return null;
        }
        return viewClickListeners.get(selector);
    }

    static boolean hasListeners(final String mBoxName) {
        return !TargetUtils.isMapEmpty(listenerMap.get(mBoxName));
    }

    static void clear(final String mBoxName) {
        listenerMap.remove(mBoxName);
    }

    static void restoreClickListeners(final String mBoxName, Activity activity) {
        Map<String, View.OnClickListener> viewClickListeners = listenerMap.get(mBoxName);
        if (viewClickListeners == null) {
            return;
        }
        // Selectors whose view is no longer found in the activity are skipped; the entry stays
        // cached until clear is called.
        for (Map.Entry<String, View.OnClickListener> entry : viewClickListeners.entrySet()) {
            View view = ViewSelectors.findViewBySelector(entry.getKey(), activity);
            if (view != null) {
                view.setOnClickListener(entry.getValue());
            }
        }
    }
}
