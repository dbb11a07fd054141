package com.adobe.target.mobile;

import android.support.v4.util.SparseArrayCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Caches authoring offers per session and view name.
 */
class OfferCache {
    /**
     * Offers keyed by session id. Each session id provides the mapping of
     * view name String to List of Offer objects.
     */
    private static SparseArrayCompat<Map<String, List<Offer>>> offersBySession =
            new SparseArrayCompat<Map<String, List<Offer>>>();
    
    /**
     * Removes all cached offers and resets the session state.
     */
    static void clear() {
        offersBySession.clear();
        // Also resets the session, so getCurrentOffers returns empty lists until a session is set
        // again.
        SessionTracker.reset();
    }
    
    /**
     * Retrieve the Map of view names as Strings to Offer objects.
     * When there is no session id set this sessionId should be 0.
     * 
     * @param sessionId selected session.
     * @return map of offers keyed by view name.
     */
    private static Map<String, List<Offer>> getSessionOffers(final int sessionId) {
        // Creates the session's map the first time it is asked for, so the returned map is never
        // null and changes to it are stored.
        if (offersBySession.indexOfKey(sessionId) < 0) {
            offersBySession.put(sessionId, new HashMap<String, List<Offer>>());                
        }
        
        return offersBySession.get(sessionId);
    }
    
    /**
     * Do not call this method to get offers for use, see getCurrentOffers().
     * 
     * Get all of the offers for a given session and view name.
     * Will always return an empty list when passed an empty or null view name.
     * Will return a an empty list when there is no offer for the view name.
     *         
     * @param sessionId active session to use to retrieve offers.
     * @param viewName name of the view whose offers are wanted.
     * @return List of Offer objects.
     */
    private static List<Offer> getOffersForSession(final int sessionId, final String viewName) {
        if (TargetUtils.isNullOrEmpty(viewName)) {
            return new ArrayList<Offer>();
        }        
        
        Map<String, List<Offer>> currentSessionOffers = getSessionOffers(sessionId);

        if (!currentSessionOffers.containsKey(viewName)) {
            // A CopyOnWriteArrayList is used because cacheOffers changes this list while iterating
            // it, and a copy-on-write list does not throw ConcurrentModificationException.
            currentSessionOffers.put(viewName, new CopyOnWriteArrayList<Offer>());
        }
        
        // Returns the cached list itself, so callers that change it change the cache.
        return currentSessionOffers.get(viewName);        
    }
    
    /**
     * Retrieves offers for the current session. This is the method to use to
     * get current offers during display of active offers.
     * 
     * This will always return an offer list object, meaning it will never
     * return null. If there is no matching offer, the view name, an empty 
     * list will be returned.
     * 
     * @param viewName name of the view whose offers are wanted.
     * @return List of Offer objects, an empty list when there is no matching offer.
     */
    static List<Offer> getCurrentOffers(final String viewName) {
        if (TargetUtils.isNullOrEmpty(viewName)) {
            return new ArrayList<Offer>();
        }
                
        /**
         * If there is no session we would just return an empty list of offers.
         */
        if (SessionTracker.getCurrentSession() == 0) {
            // Session 0 means no session. The new list is detached from the cache, so anything
            // added to it is lost.
            return new CopyOnWriteArrayList<Offer>();
        }
        
        return getOffersForSession(SessionTracker.getCurrentSession(), viewName);
    }

    /**
     * Removes the cached offer that the given undo offer reverts.
     */
    private static boolean removeOffer(final List<Offer> viewOffers, final Offer offer) {
        // Only actions in undoActions can remove a cached offer. All others fall through to
        // add or replace.
        if (!OfferConstants.undoActions.contains(offer.getAction())) {
            return false;
        }
        
        for (Offer existingOffer : viewOffers) {
            // Only the first offer whose action is undone by this one is removed. Throws when a
            // cached offer has a null selector.
            if (existingOffer.getSelector().equals(offer.getSelector())
                    && OfferHelper.isUndoOf(existingOffer.getAction(), offer.getAction())) {
                viewOffers.remove(existingOffer);
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether an offer with a matching state is already in the list.
     */
    private static boolean containsOffer(final List<Offer> viewOffers, final Offer offer) {
        if (TargetUtils.isListEmpty(viewOffers) || offer == null) {
            return false;
        }
        
        for (Offer existingOffer : viewOffers) {
            if (existingOffer.matches(offer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replace an existing offer with a new one
     */
    private static boolean replaceOffer(final List<Offer> viewOffers, final Offer offer) {
        if (TargetUtils.isListEmpty(viewOffers) || offer == null) {
            return false;
        }
        
        for (Offer existingOffer : viewOffers) {
            // Replaces the first offer with the same selector and action, so at most one offer per
            // selector and action remains after a replace. Throws when a cached offer has a null
            // action.
            if (existingOffer.getSelector().equals(offer.getSelector())
                    && existingOffer.getAction().equals(offer.getAction())) {
                // indexOf finds the first offer equal to existingOffer, and Offer has no equals()
                // override, so this is the same instance.
                viewOffers.set(viewOffers.indexOf(existingOffer), offer);
                return true;
            }
        }
        return false;
    }

    /**
     * Adds, replaces or removes cached offers for the given view name.
     *
     * @return true when the cached offers changed.
     */
    static boolean cacheOffers(final List<Offer> offers, final String viewName) {
        if (TargetUtils.isListEmpty(offers) || TargetUtils.isNullOrEmpty(viewName)) {
            return false;
        }
        
        boolean renderOffers = false;
        // When there is no session this list is detached, so the changes below are not kept, yet
        // true can still be returned.
        List<Offer> viewOffers = getCurrentOffers(viewName);
        for (Offer offer : offers) {
            // Each offer's view name must equal viewName, ignoring case. Offers that don't
            // match are skipped.
            if (!viewName.equalsIgnoreCase(offer.getViewName())) {
                Logger.error(TargetConstants.TAG, "Error caching authoring offer - selector view mismatch");
                continue;
            }
            
            // The order matters: undo removal first, then the duplicate check, then replace, then
            // add. An undo that finds nothing to remove is stored like any other offer.
            if (removeOffer(viewOffers, offer)) {
                renderOffers = true;
            } else if (!containsOffer(viewOffers, offer)) {
                if (!replaceOffer(viewOffers, offer)) {
                    viewOffers.add(offer);
                }
                renderOffers = true;
            }
        }
        
        return renderOffers;
    }
}
