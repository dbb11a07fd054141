package com.adobe.target.mobile.cache;

import android.support.annotation.NonNull;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;

import com.adobe.target.mobile.core.IdRegistry;
import com.adobe.target.mobile.core.ViewConstants;
import com.adobe.target.mobile.core.util.TargetHelper;
import com.adobe.target.mobile.model.Offer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stores offers from supplied, test offers, and offers fetched using notifications */
public class AuthoringOfferCache {
  private static final String TAG = AuthoringOfferCache.class.getSimpleName();

  /**
   * Offers are kept per environment id, then per view name. This field is not thread-safe, though
   * each per-view list is.
   */
  private static SparseArrayCompat<Map<String, List<Offer>>> offersByEnvironment
      = new SparseArrayCompat<>();

  public static void clearOffers() {
    offersByEnvironment.clear();
    // The active id is reset along with the offers, so getOffers hands back detached empty lists
    // until a new id is set.
    IdRegistry.reset();
  }

  // get offers for the given environment
  private static Map<String, List<Offer>> getOffersMap(int environmentId) {
    // Creates the environment's map on first use, so this never returns null.
    if (offersByEnvironment.indexOfKey(environmentId) < 0) {
      offersByEnvironment.put(environmentId, new HashMap<String, List<Offer>>());
    }

    return offersByEnvironment.get(environmentId);
  }

  private static List<Offer> getOffersForView(int environmentId, @NonNull String viewName) {
    Map<String, List<Offer>> offersMap = getOffersMap(environmentId);

    if (!offersMap.containsKey(viewName)) {
      offersMap.put(viewName, new CopyOnWriteArrayList<Offer>()); // thread-safe
    }

    return offersMap.get(viewName);
  }

  public static List<Offer> getOffers(@NonNull String viewName) {
    if (IdRegistry.getActiveId() == 0) {
      // With no active environment, a fresh list is returned that is not stored anywhere. Offers
      // added to it by cacheOffers are therefore lost.
      return new CopyOnWriteArrayList<>();
    }

    return getOffersForView(IdRegistry.getActiveId(), viewName);
  }

  private static boolean removeUndoOffer(List<Offer> offers, Offer offer) {
    // Only an undo action can remove an offer; it removes the first offer with the same selector
    // whose action it undoes.
    if (!ViewConstants.UndoActions.contains(offer.getAction())) return false;

    for (Offer o : offers) {
      if (o.getSelector().equals(offer.getSelector())
          && TargetHelper.isUndoAction(o.getAction(), offer.getAction())) {
        // Removing while iterating is allowed because the list is a CopyOnWriteArrayList, and the
        // method returns straight after.
        offers.remove(o);
        return true;
      }
    }

    return false;
  }

  private static boolean containsEqualOffer(@NonNull List<Offer> offers,
                                            @NonNull Offer offer) {
    for (Offer o : offers) {
      if (o.deepEquals(offer)) return true;
    }

    return false;
  }

  private static boolean replaceOffer(@NonNull List<Offer> offers, @NonNull Offer offer) {
    for (Offer o : offers) {
      // At most one offer is kept per selector and action pair; a newer offer takes the older
      // one's place in the list.
      if (o.getSelector().equals(offer.getSelector()) && o.getAction().equals(offer.getAction())) {
        final int index = offers.indexOf(o);
        offers.set(index, offer);
        return true;
      }
    }

    return false;
  }

  // cache a list of offers
  public static boolean cacheOffers(@NonNull List<Offer> offersList, @NonNull String viewName) {
    List<Offer> offerCache = getOffers(viewName);
    boolean offersUpdated = false;

    for (Offer offer : offersList) {
      if (!viewName.equalsIgnoreCase(offer.getViewName())) {
        Log.w(TAG, "Error caching authoring offer - selector view mismatch");
        continue;
      }

      // undo offer received - remove existing offer from cache
      if (removeUndoOffer(offerCache, offer)) {
        offersUpdated = true;
        continue;
      }

      // the offer already exists in the cache - nothing to add
      if (containsEqualOffer(offerCache, offer)) continue;

      // at this state we know the offers cannot be deep equal
      // but we need to replace any conflicting action-selector pairs
      if (!replaceOffer(offerCache, offer)) {
        // since we did not replace, add to cache
        offerCache.add(offer);
      }

      offersUpdated = true;
    }

    return offersUpdated;
  }
}
