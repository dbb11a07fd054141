/*
 * Holds one offer action decoded from a JSON object and turns lists of these models into Offer
 * instances. parse reads the id, action, selector, content, screen orientation, value, property
 * and attribute keys, each with a default, and maps the action and attribute strings to enum
 * constants by comparing them with each constant's value. toOffers then wraps each parsed model in
 * an Offer. Instances are plain mutable holders that parse fills through the setters.
 */
package com.adobe.target.mobile;

import com.adobe.target.mobile.JsonModel.JsonObject;
import com.adobe.target.mobile.OfferConstants.AttributeName;
import com.adobe.target.mobile.OfferConstants.OfferAction;

import java.util.ArrayList;
import java.util.List;

class OfferData {
    /**
     * Read from the "id" key; it is 0 when the key is missing.
     */
    private long id;
    /**
     * Null when the JSON has no "attribute" key or its string matches none of BITMAP, SRC or
     * DRAWABLE.
     */
    private AttributeName attribute;
    private String property;
    /**
     * Null when "action" is absent or its string matches none of the action values listed in
     * parse.
     */
    private OfferAction action;
    private String selector;
    private String content;
    /**
     * Defaults to 0 when "screenOrientation" is absent.
     */
    private int screenOrientation;
    private String value;

    long getId() {
        return id;
    }

    void setId(final long id) {
        this.id = id;
    }

    AttributeName getAttribute() {
        return attribute;
    }

    void setAttribute(final AttributeName attribute) {
        this.attribute = attribute;
    }

    String getProperty() {
        return property;
    }

    void setProperty(final String property) {
        this.property = property;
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

    void setSelector(final String selector) {
        this.selector = selector;
    }

    String getContent() {
        return content;
    }

    void setContent(final String content) {
        this.content = content;
    }

    int getScreenOrientation() {
        return screenOrientation;
    }

    void setScreenOrientation(final int screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    String getValue() {
        return value;
    }

    void setValue(final String value) {
        this.value = value;
    }

    /**
     * Builds a new list with one Offer per model, in the same order; an empty input gives an empty
     * list, and the input list itself is not modified.
     */
    static List<Offer> toOffers(List<OfferData> offerModels) {
        final List<Offer> offers = new ArrayList<>();

        for (final OfferData offerModel : offerModels) {
            offers.add(new Offer(offerModel));
        }

        return offers;
    }

    /**
     * Returns null for an object that TargetUtils treats as empty, so callers must handle a null
     * model; otherwise each key is read with a default, so a missing key leaves its field at 0 or
     * null instead of failing the parse.
     */
    static OfferData parse(final JsonObject json) {
        if (TargetUtils.isEmptyObject(json)) {
            return null;
        }

        final OfferData model = new OfferData();
        model.setId(json.optLong("id", 0L));

        // The action string is compared exactly and case-sensitively with each OfferAction value
        // in turn; the first match wins, and an unknown string leaves action null.
        final String actionString = json.optString("action", null);
        OfferAction action = null;

        if (actionString != null) {
            if (actionString.equals(OfferAction.SET_ATTRIBUTE.getValue())) {
                action = OfferAction.SET_ATTRIBUTE;
            }

            else if (actionString.equals(OfferAction.SET_CONTENT.getValue())) {
                action = OfferAction.SET_CONTENT;
            }

            else if (actionString.equals(OfferAction.SET_STYLE.getValue())) {
                action = OfferAction.SET_STYLE;
            }

            else if (actionString.equals(OfferAction.SET_HTML.getValue())) {
                action = OfferAction.SET_HTML;
            }

            else if (actionString.equals(OfferAction.SET_IMAGE_BITMAP.getValue())) {
                action = OfferAction.SET_IMAGE_BITMAP;
            }

            else if (actionString.equals(OfferAction.SET_IMAGE_DRAWABLE.getValue())) {
                action = OfferAction.SET_IMAGE_DRAWABLE;
            }

            else if (actionString.equals(OfferAction.SET_IMAGE_SOURCE.getValue())) {
                action = OfferAction.SET_IMAGE_SOURCE;
            }

            else if (actionString.equals(OfferAction.UNDO_SET_ATTRIBUTE.getValue())) {
                action = OfferAction.UNDO_SET_ATTRIBUTE;
            }

            else if (actionString.equals(OfferAction.UNDO_SET_CONTENT.getValue())) {
                action = OfferAction.UNDO_SET_CONTENT;
            }

            else if (actionString.equals(OfferAction.UNDO_SET_HTML.getValue())) {
                action = OfferAction.UNDO_SET_HTML;
            }

            else if (actionString.equals(OfferAction.UNDO_SET_STYLE.getValue())) {
                action = OfferAction.UNDO_SET_STYLE;
            } else if (actionString.equals(OfferAction.UNDO_SET_IMAGE_SOURCE.getValue())) {
                action = OfferAction.UNDO_SET_IMAGE_SOURCE;
            }

            // Runs only when the key was present, so an unrecognized action still writes null,
            // which is the same as the initial value.
            model.setAction(action);
        }

        model.setSelector(json.optString("selector", null));
        model.setContent(json.optString("content", null));
        model.setScreenOrientation(json.optInt("screenOrientation", 0));
        model.setValue(json.optString("value", null));
        model.setProperty(json.optString("property", null));
        // The attribute follows the same exact-match rule but covers only three names; any other
        // string, or a different letter case, becomes null.
        final String attributeString = json.optString("attribute", null);
        AttributeName attribute = null;

        if (attributeString != null) {
            if (attributeString.equals(AttributeName.BITMAP.getValue())) {
                attribute = AttributeName.BITMAP;
            }

            else if (attributeString.equals(AttributeName.SRC.getValue())) {
                attribute = AttributeName.SRC;
            }

            else if (attributeString.equals(AttributeName.DRAWABLE.getValue())) {
                attribute = AttributeName.DRAWABLE;
            }

            model.setAttribute(attribute);
        }

        return model;
    }
}
