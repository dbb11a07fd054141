package com.adobe.target.mobile.cache;

import com.adobe.target.mobile.networking.model.PrefetchView;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Cache for storage of prefetch views in memory
 */
public class PrefetchViewCache {
  /**
   * Kept in memory only and never evicted; a later put under the same name replaces the earlier
   * view.
   */
  private static final ConcurrentMap<String, PrefetchView> prefetchViews =
      new ConcurrentHashMap<>();

  /**
   * Gets the prefetch view for a given name.
   */
  public static PrefetchView getPrefetchView(String  viewName) {
    return prefetchViews.get(viewName);
  }

  /**
   * Puts the prefetch view in the map with viewName as the key
   */
  public static void putPrefetchView(String viewName, PrefetchView prefetchView) {
    prefetchViews.put(viewName, prefetchView);
  }
}
