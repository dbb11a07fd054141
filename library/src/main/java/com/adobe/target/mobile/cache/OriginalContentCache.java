/*
 * Saves what a view shows before an offer changes it, as a copy of the offer whose content is
 * replaced by the view's current state, kept in one list per view name that all callers share.
 * cacheOriginalContent copies the incoming offer and, depending on its action, reads HTML from a
 * TextView, the current background colour for setStyle, or the current image for setImageSource.
 * The copy is appended only when that capture succeeds. Image captures also change the copy's
 * action to setImageDrawable or setImageBitmap, so the action names the form in which the image
 * was saved.
 */
package com.adobe.target.mobile.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.target.mobile.core.ViewConstants;
import com.adobe.target.mobile.core.util.TargetHelper;
import com.adobe.target.mobile.core.util.ViewInspector;
import com.adobe.target.mobile.model.Offer;
import com.adobe.target.mobile.util.ConfigUtil;
import com.adobe.target.mobile.util.TextViewUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class OriginalContentCache {
  private static final String TAG = OriginalContentCache.class.getSimpleName();

  private static final ConcurrentMap<String, List<Offer>> offersByView = new ConcurrentHashMap<>();

  public static List<Offer> getOffers(String viewName) {
    // putIfAbsent is atomic and returns the previous list, or null when the fresh list was
    // inserted, in which case it is read back. Concurrent callers therefore always receive the
    // same list for a name.
    List<Offer> offers = offersByView.putIfAbsent(viewName, new CopyOnWriteArrayList<Offer>());

    if (offers == null) {
      offers = offersByView.get(viewName);
    }

    return offers;
  }

  public static void clearOffers(String viewName) {
    List<Offer> offers = offersByView.get(viewName);

    if (ConfigUtil.isEmpty(offers)) {
      return;
    }

    // The list is cleared in place rather than removed from the map, so lists already handed out
    // by getOffers see the change.
    offers.clear();
  }

  public static void cacheOriginalContent(Offer offer, View view) {
    List<Offer> offers = getOffers(offer.getViewName());

    Offer originalOffer = new Offer(offer);
    boolean shouldCache = true;

    switch (offer.getAction()) {
      case setHtml:
        if (!(view instanceof TextView)) {
          Log.w(TAG, "Unable to save original content - not a TextView");
          shouldCache = false;
          break;
        }

        originalOffer.setContent(TextViewUtils.getHtml((TextView) view));

        break;
      case setStyle:
        shouldCache = saveStyleContent(originalOffer, view);
        break;
      case setImageSource:
        shouldCache = saveImageContent(originalOffer, view);
        break;
      default:
        Log.w(TAG, offer.getAction() + " caching not supported yet");
        shouldCache = false;
    }

    if (shouldCache) {
      // Nothing is de-duplicated, so caching the same offer twice appends two entries.
      offers.add(originalOffer);
    }
  }

  private static boolean saveStyleContent(Offer offer, View view) {
    if (!(offer.getContent() instanceof Map)) {
      Log.d(TAG, "Unable to save original content - invalid setStyle offer: " + offer);
      return false;
    }

    Map<String, Object> styleMap = (Map) TargetHelper.asStringMap(offer.getContent());

    if (styleMap.size() == 0) {
      Log.d(TAG, "Unable to save original content - empty setStyle offer: " + offer);
      return false;
    }

    // Only the ViewConstants.STYLE_BACKGROUND_COLOR entry survives, with its value overwritten by
    // the view's current background hex; every other key is removed. For example, a map with that
    // key plus one other ends up holding only that key and the live colour. If every key is
    // unknown, the emptied map still returns true and is cached.
    Iterator<Map.Entry<String, Object>> iterator = styleMap.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, Object> styleEntry = iterator.next();
      String styleType = styleEntry.getKey();

      switch (styleType) {
        case ViewConstants.STYLE_BACKGROUND_COLOR:
          styleEntry.setValue(ViewInspector.getBackgroundHex(view));
          break;
        default:
          Log.d(TAG, "Save original content - ignoring unknown style " + styleType);
          iterator.remove();
      }
    }

    return true;
  }

  private static boolean saveImageContent(Offer offer, View v) {
    if (!(v instanceof ImageView)) {
      Log.w(TAG, "setImageViewOffer error - not an ImageView");
      return false;
    }

    ImageView imageView = (ImageView) v;

    Drawable originalDrawable = imageView.getDrawable();

    // When a drawable is present, that object itself is stored; a bitmap is copied from the
    // drawing cache only when there is none.
    if (originalDrawable != null) {
      offer.setAction(ViewConstants.Actions.setImageDrawable);
      offer.setContent(originalDrawable);
      return true;
    }

    boolean drawingCacheEnabled = imageView.isDrawingCacheEnabled();
    Bitmap originalBitmap;

    if (!drawingCacheEnabled) {
      // The drawing cache is turned on just long enough to capture the bitmap.
      imageView.setDrawingCacheEnabled(true);
    }

    try {
      // If getDrawingCache yields null, createBitmap throws and the catch handles it. Both exit
      // paths put the drawing-cache flag back to its prior value.
      originalBitmap = Bitmap.createBitmap(imageView.getDrawingCache(true));
    } catch (Exception e) {
      Log.e(TAG, "createBitmap exception while saving original image");
      imageView.setDrawingCacheEnabled(drawingCacheEnabled);
      return false;
    }

    imageView.setDrawingCacheEnabled(drawingCacheEnabled);

    offer.setAction(ViewConstants.Actions.setImageBitmap);
    offer.setContent(originalBitmap);

    return true;
  }
}
