/*
 * Represents one view change as an action, its content, a selector and a screen orientation.
 * Offers come from three paths: parse reads them from JSON keyed by "type", the OfferData
 * constructor maps a DOM action onto view-level actions, and the copy constructor clones an offer
 * so its content can be replaced or edited. matches compares state without the id, and getViewName
 * takes the view part of the selector.
 */
package com.adobe.target.mobile;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.adobe.target.mobile.OfferConstants.AttributeName;
import com.adobe.target.mobile.OfferConstants.OfferAction;

import java.util.HashMap;
import java.util.Map;

/**
 * A single view change: an action with its content, applied to the view matched by a selector.
 */
class Offer {

    /**
     * Defaults to 0 when the JSON has no "id"; matches ignores it.
     */
    private long id;

    private OfferAction action;

    /**
     * Its type follows the action: a String for HTML and image-source actions, a Map of style name
     * to value for SET_STYLE, and a Bitmap or Drawable for the image bitmap and drawable actions.
     */
    private Object content;

    private String selector;

    private int screenOrientation;


    Offer() {
        //Empty Constructor
    }

    /**
     * Copies every field, but non-style content is shared by reference, so a Bitmap or Drawable is
     * the same object in both offers.
     */
    Offer(Offer offer) {
        this.id = offer.id;
        this.action = offer.action;
        this.selector = offer.selector;
        this.screenOrientation = offer.screenOrientation;

        // Style content is copied so the new offer can change its map on its own.
        if (offer.action == OfferAction.SET_STYLE) {
            // If the source content is not a string map, toStyleMap logs and yields an empty map,
            // so the copy starts with no styles.
            this.content = new HashMap<String, String>(
                    OfferHelper.toStyleMap(offer.content));
        } else {
            this.content = offer.content;
        }
    }

    /**
     * Translates a DOM-level action into the view-level action the caches and views use. For
     * example, SET_CONTENT becomes SET_HTML and UNDO_SET_ATTRIBUTE becomes UNDO_SET_IMAGE_SOURCE,
     * while actions without a mapping pass through with their content.
     */
    Offer(final OfferData domAction) {
        id = domAction.getId();
        selector = domAction.getSelector();
        screenOrientation = domAction.getScreenOrientation();

        switch (domAction.getAction()) {

            case SET_CONTENT:
                action = OfferAction.SET_HTML;
                content = domAction.getContent();
                break;

            case SET_STYLE:
                action = domAction.getAction();
                // A style action carries one property, so property "background-color" with value
                // "#ff0000" becomes the map {"background-color": "#ff0000"}.
                Map<String, String> map = new HashMap<String, String>();
                map.put(domAction.getProperty(), domAction.getValue());
                content = map;
                break;

            case SET_ATTRIBUTE:
                action = OfferAction.SET_IMAGE_SOURCE;
                // Any attribute other than SRC leaves content null while the action is still
                // SET_IMAGE_SOURCE.
                if (domAction.getAttribute() == AttributeName.SRC) {
                    content = domAction.getValue();
                }
                break;

            // Undo actions leave content null.
            case UNDO_SET_CONTENT:
                action = OfferAction.UNDO_SET_HTML;
                break;

            case UNDO_SET_ATTRIBUTE:
                action = OfferAction.UNDO_SET_IMAGE_SOURCE;
                break;

            default:
                action = domAction.getAction();
                content = domAction.getContent();
                break;
        }
    }

    void setId(final long id) {
        this.id = id;
    }

    OfferAction getAction() {
        return action;
    }

    void setAction(final OfferAction action) {
        this.action = action;
    }

    String getSelector() {
        return selector;
    }

    /**
     * Takes the text before the first "@" and lower-cases it, so "Home@banner" gives "home"; a
     * selector without "@" yields the whole selector in lower case.
     */
    String getViewName() {
        return getSelector().split("@")[0].toLowerCase();
    }

    void setSelector(final String selector) {
        this.selector = selector;
    }

    Object getContent() {
        return content;
    }

    void setContent(final Object content) {
        this.content = content;
    }

    int getScreenOrientation() {
        return screenOrientation;
    }

    void setScreenOrientation(final int screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    /**
     *
     * Checks if two offers are matching states.
     * Note: This match only matches the state of the offer and doesn't check
     * the id.
     *
     * @param offer offer
     * @return boolean
     */
    boolean matches(final Offer offer) {
        // Action, selector and content each count as equal when both sides are null or equals
        // holds, so style maps match when they hold the same entries.
        boolean actionMatch = ((this.getAction() == null && offer.getAction() == null)
                || (this.getAction() != null && this.getAction().equals(offer.getAction())));

        boolean selectorMatch = ((this.getSelector() == null && offer.getSelector() == null)
                || (this.getSelector() != null && this.getSelector().equals(offer.getSelector())));

        boolean contentMatch = ((this.getContent() == null && offer.getContent() == null)
                || (this.getContent() != null && this.getContent().equals(offer.getContent())));

        boolean orientationMatch = (this.getScreenOrientation() == offer.getScreenOrientation());

        return (actionMatch && selectorMatch && contentMatch && orientationMatch);
    }

    @Override
    public String toString() {
        return "Offer{" +
                "id=" + id +
                ", action='" + action + '\'' +
                ", selector='" + selector + '\'' +
                ", content='" + content + '\'' +
                ", screenOrientation=" + screenOrientation +
                '}';
    }

    /**
     * Returns null for an empty object or a missing adapter. A missing "type", or a type matched
     * by none of the branches below, leaves the action null and keeps the raw "content" value.
     */
    static Offer parse(final JsonModel.JsonObject offerObject,
            final JsonModel jsonAdapter) {
        if (TargetUtils.isEmptyObject(offerObject) || jsonAdapter == null) {
            return null;
        }

        final String OFFER_CONTENT_NAME = "content";
        final Offer offer = new Offer();

        offer.setId(offerObject.optLong("id", 0L));
        offer.setScreenOrientation(offerObject.optInt("screenOrientation", 0));

        offer.setSelector(offerObject.optString("selector", null));
        // The raw value stays for types that don't read content themselves, which includes every
        // undo type.
        offer.setContent(offerObject.opt(OFFER_CONTENT_NAME));

        String actionString = offerObject.optString("type", null);
        if (actionString == null) {
            return offer;
        }

        OfferAction actionEnum = null;
        if (actionString.equals(OfferAction.SET_ATTRIBUTE.getType())) {
            actionEnum = OfferAction.SET_ATTRIBUTE;
            offer.setContent(offerObject.optString(OFFER_CONTENT_NAME, null));

        } else if (actionString.equals(OfferAction.SET_CONTENT.getType())) {
            actionEnum = OfferAction.SET_CONTENT;
            offer.setContent(offerObject.optString(OFFER_CONTENT_NAME, null));

        } else if (actionString.equals(OfferAction.SET_STYLE.getType())) {
            actionEnum = OfferAction.SET_STYLE;
            // Style content becomes a string map through the adapter instead of staying a JSON
            // object, so matches and OfferHelper.toStyleMap can treat it as a Map.
            offer.setContent(jsonAdapter.toStringMap(offerObject.optJsonObject(OFFER_CONTENT_NAME)));

        } else if (actionString.equals(OfferAction.SET_HTML.getType())) {
            actionEnum = OfferAction.SET_HTML;
            offer.setContent(offerObject.optString(OFFER_CONTENT_NAME, null));

        } else if (actionString.equals(OfferAction.SET_IMAGE_BITMAP.getType())) {
            actionEnum = OfferAction.SET_IMAGE_BITMAP;
            // Bitmap and Drawable content is taken by casting the stored value, with no
            // conversion.
            offer.setContent((Bitmap) offerObject.opt(OFFER_CONTENT_NAME));

        } else if (actionString.equals(OfferAction.SET_IMAGE_DRAWABLE.getType())) {
            actionEnum = OfferAction.SET_IMAGE_DRAWABLE;
            offer.setContent((Drawable) offerObject.opt(OFFER_CONTENT_NAME));

        } else if (actionString.equals(OfferAction.SET_IMAGE_SOURCE.getType())) {
            actionEnum = OfferAction.SET_IMAGE_SOURCE;
            offer.setContent(offerObject.optString(OFFER_CONTENT_NAME, null));

        } else if (actionString.equals(OfferAction.UNDO_SET_ATTRIBUTE.getType())) {
            actionEnum = OfferAction.UNDO_SET_ATTRIBUTE;

        } else if (actionString.equals(OfferAction.UNDO_SET_CONTENT.getType())) {
            actionEnum = OfferAction.UNDO_SET_CONTENT;

        } else if (actionString.equals(OfferAction.UNDO_SET_HTML.getType())) {
            actionEnum = OfferAction.UNDO_SET_HTML;

        } else if (actionString.equals(OfferAction.UNDO_SET_STYLE.getType())) {
            actionEnum = OfferAction.UNDO_SET_STYLE;

        } else if (actionString.equals(OfferAction.UNDO_SET_IMAGE_SOURCE.getType())) {
            actionEnum = OfferAction.UNDO_SET_IMAGE_SOURCE;

        }

        offer.setAction(actionEnum);

        return offer;
    }
}
