/*
 * Records, per view name, what a view looked like before an offer changed it. saveOriginal copies
 * the offer, replaces the copy's content with the view's current HTML text, background colour or
 * image, and appends it to the view's list. getSavedOffers hands out that list, and
 * clearSavedOffers empties it in place.
 */
package com.adobe.target.mobile;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.target.mobile.OfferConstants.OfferAction;
import com.adobe.target.mobile.util.TextViewUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the original content of views before offers change them.
 */
class OriginalContentCache {
    /**
     * view name -> list of original offers
     */
    private static final ConcurrentMap<String, List<Offer>> originalOffers =
            new ConcurrentHashMap<String, List<Offer>>();

    static List<Offer> getSavedOffers(String viewName) {
        // putIfAbsent returns the earlier list or null. Null means the new empty list was just
        // stored, so it is read back, and two racing callers end up with the same list.
        List<Offer> offers = originalOffers.putIfAbsent(viewName, new CopyOnWriteArrayList<Offer>());
        return offers == null ? originalOffers.get(viewName) : offers;
    }

    /**
     * Empties the list in place instead of removing the key, so lists already handed out by
     * getSavedOffers remain the ones in the map.
     */
    static void clearSavedOffers(String viewName) {
        List<Offer> savedOffers = originalOffers.get(viewName);
        if (TargetUtils.isListEmpty(savedOffers)) {
            return;
        }
        savedOffers.clear();
    }

    static void saveOriginal(Offer offer, View view) {
        if (offer == null || view == null) {
            return;
        }

        List<Offer> savedOffers = getSavedOffers(offer.getViewName());
        // Works on a copy so the incoming offer keeps its content; for SET_STYLE the copy has its
        // own map, which saveStyle then rewrites.
        Offer original = new Offer(offer);

        switch (offer.getAction()) {
            case SET_HTML:
                if (!(view instanceof TextView)) {
                    Logger.error(TargetConstants.TAG,
                            "Unable to save original content - not a TextView");
                    return;
                }

                TextView textView = (TextView) view;
                CharSequence text = TextViewUtils.getHtml(textView);
                original.setContent(text);
                break;

            case SET_STYLE:
                if (!saveStyle(original, view)) {
                    return;
                }
                break;

            case SET_IMAGE_SOURCE:
                if (!saveImage(original, view)) {
                    return;
                }
                break;

            default:
                Logger.error(TargetConstants.TAG, offer.getAction() + " caching not supported yet");
                return;
        }

        // Reached only when the action's save step succeeded, because each failure above returns
        // before anything is added.
        savedOffers.add(original);
    }

    private static boolean saveStyle(Offer original, View view) {
        if (!(original.getContent() instanceof Map)) {
            Logger.debug(TargetConstants.TAG,
                    "Unable to save original content - invalid setStyle offer: " + original);
            return false;
        }

        // toStyleMap returns the same map object, so the edits below change the copy's content
        // directly.
        Map<String, String> styles = OfferHelper.toStyleMap(original.getContent());
        if (styles.size() == 0) {
            Logger.debug(TargetConstants.TAG,
                    "Unable to save original content - empty setStyle offer: " + original);
            return false;
        }
        
        // Only background-color is captured: {"background-color": "#ff0000", "padding": "4px"}
        // becomes {"background-color": <view's current hex>}. Padding is dropped through the
        // iterator, so the map can change while it is being walked.
        Iterator<Map.Entry<String, String>> iterator = styles.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getKey().equals("background-color")) {
                entry.setValue(ViewTreeUtils.getBackgroundHex(view));

            } else {
                Logger.debug(TargetConstants.TAG,
                        "Save original content - ignoring unknown style " + entry.getKey());
                iterator.remove();
            }
        }
        
        return true;
    }

    private static boolean saveImage(Offer original, View view) {
        if (!(view instanceof ImageView)) {
            Logger.error(TargetConstants.TAG, "setImageViewOffer error - not an ImageView");
            return false;
        }

        ImageView imageView = (ImageView) view;

        // A view that has a drawable is saved by reference as SET_IMAGE_DRAWABLE; only a view
        // without one has its drawn pixels copied into a bitmap.
        final Drawable drawable = imageView.getDrawable();

        if (drawable != null) {
            original.setAction(OfferAction.SET_IMAGE_DRAWABLE);
            original.setContent(drawable);
            return true;
        }

        // The drawing cache is switched on only for the copy and set back to its earlier state on
        // both the success path and the failure path.
        boolean isDrawingCacheEnabled = imageView.isDrawingCacheEnabled();
        if (!isDrawingCacheEnabled) {
            imageView.setDrawingCacheEnabled(true);
        }

        Bitmap bitmap;
        try {
            // createBitmap makes a separate bitmap from the cache; any exception here is caught
            // and turns into a false result.
            bitmap = Bitmap.createBitmap(imageView.getDrawingCache(true));

        } catch (Exception e) {
            Logger.warning(TargetConstants.TAG, "createBitmap exception while saving original image");
            imageView.setDrawingCacheEnabled(isDrawingCacheEnabled);
            return false;

        }

        imageView.setDrawingCacheEnabled(isDrawingCacheEnabled);

        original.setAction(OfferAction.SET_IMAGE_BITMAP);
        original.setContent(bitmap);
        
        return true;
    }
}
