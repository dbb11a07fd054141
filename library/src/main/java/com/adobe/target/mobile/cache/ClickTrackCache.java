/*
 * Remembers, per view name, the click listeners attached to tracked views so they can be put back
 * later. cacheClickTrackListeners walks a prefetched view's click-track metrics, resolves each
 * selector against the activity's view tree and records the listener found there, or null when
 * there was none. restoreClickListeners later resolves the same selectors and reinstalls what was
 * recorded. View names are lower-cased on every read and write, so those lookups ignore case,
 * while selectors are matched exactly.
 */
package com.adobe.target.mobile.cache;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.adobe.target.mobile.core.ViewPathUtil;
import com.adobe.target.mobile.core.util.ViewInspector;
import com.adobe.target.mobile.networking.model.PrefetchView;
import com.adobe.target.mobile.networking.model.ViewMetric;
import com.adobe.target.mobile.util.ConfigUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClickTrackCache {
  private static final String TAG = ClickTrackCache.class.getSimpleName();

  /**
   * Keyed by lower-cased view name; each successful cache call replaces a view's inner map whole
   * rather than merging into it.
   */
  private static final Map<String, Map<String, View.OnClickListener>> listenersByView =
      new ConcurrentHashMap<>();

  public static void cacheClickTrackListeners(PrefetchView view, Activity activity) {
    if (view == null || ConfigUtil.isEmpty(view.getKey()) || ConfigUtil.isEmpty(view.getName())) {
      Log.d(TAG, "Discarding invalid view");
      return;
    }

    // A view with no metrics list returns here, leaving any earlier entry for this name untouched.
    if (view.getMetrics() == null) return;

    Map<String, View.OnClickListener> listenersBySelector = new HashMap<>();

    for (ViewMetric metric : view.getMetrics()) {
      if (metric == null || !metric.isClickTrack()) {
        continue;
      }

      View targetView = ViewPathUtil.findViewByPath(metric.getSelector(), activity);

      if (targetView == null) {
        continue;
      }

      // store click handlers to restore later
      if (targetView.hasOnClickListeners()) {
        listenersBySelector.put(metric.getSelector(), ViewInspector.getClickListener(targetView));
      } else {
        // The selector is kept with a null value, so restoreClickListeners calls
        // setOnClickListener(null) on it and removes any listener added in the meantime.
        listenersBySelector.put(metric.getSelector(), null);
      }
    }

    listenersByView.put(view.getName().toLowerCase(), listenersBySelector);
  }

  public static View.OnClickListener getClickListener(String viewName, String selector) {
    Map<String, View.OnClickListener> listenersBySelector = listenersByView.get(viewName.toLowerCase());

    // An unknown view and a selector stored with a null listener both yield null, so callers
    // cannot tell them apart.
    if (listenersBySelector == null) return null;

    return listenersBySelector.get(selector);
  }

  public static boolean hasClickListeners(String viewName) {
    return !ConfigUtil.isEmpty(listenersByView.get(viewName.toLowerCase()));
  }

  public static void clearClickListeners(String viewName) {
    listenersByView.remove(viewName.toLowerCase());
  }

  public static void restoreClickListeners(String viewName, Activity activity) {
    Map<String, View.OnClickListener> listenersBySelector = listenersByView.get(viewName.toLowerCase());

    if (listenersBySelector == null) return;

    for (Map.Entry<String, View.OnClickListener> listenerBySelector :
        listenersBySelector.entrySet()) {
      View targetView = ViewPathUtil.findViewByPath(listenerBySelector.getKey(), activity);

      if (targetView == null) continue;

      targetView.setOnClickListener(listenerBySelector.getValue());
    }
  }
}
