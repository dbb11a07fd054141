/*
 * Mutable record of one offer change: an action, the selector it targets, content whose type
 * depends on the action, a screen orientation and a numeric id. Gson fills it through the
 * no-argument constructor and reads the action from the JSON member "type". The copy constructor
 * and the package-private LegacyOffer constructor make new offers from existing ones, and
 * deepEquals compares two offers by value while ignoring id.
 */
package com.adobe.target.mobile.model;

import android.support.annotation.Keep;

import com.adobe.target.mobile.core.ViewConstants;
import com.adobe.target.mobile.core.util.TargetHelper;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * The Offer is a record of the data associated with an offer.
 */
@Keep
public class Offer {
    public long id;

    @SerializedName("type")
    private ViewConstants.Actions action;
    private String selector;
    private Object content;
    private int screenOrientation;

    /**
     * Public constructor for deserialization
     */
    public Offer() {
    }

    /**
     * Copy constructor
     *
     * @param offer offer to copy
     */
    public Offer(Offer offer) {
        id = offer.id;
        action = offer.action;
        selector = offer.selector;
        screenOrientation = offer.screenOrientation;
        // A setStyle content map is copied so edits to the copy's style map leave the source offer
        // alone; content of every other action is shared by reference.
        if (offer.action == ViewConstants.Actions.setStyle) {
            content = new HashMap<>(TargetHelper.asStringMap(offer.content));
        } else {
            content = offer.content;
        }
    }

    /**
     * Converts a legacy offer to a universal offer.
     *
     * @param offer legacy offer to convert
     */
    Offer(LegacyOffer offer) {
        id = offer.id;
        selector = offer.getSelector();
        screenOrientation = offer.getScreenOrientation();

        // Legacy actions map as follows: setContent becomes setHtml and setAttribute becomes
        // setImageSource. The two undo actions become undoSetHtml and undoSetImageSource with null
        // content, and any other action keeps its name and content.
        switch (offer.getAction()) {
            case setContent:
                action = ViewConstants.Actions.setHtml;
                content = offer.getContent();
                break;
            case setStyle:
                action = offer.getAction();
                // The style becomes a one-entry map; for example, property "color" with value
                // "red" gives {color=red}.
                Map<String, Object> style = new HashMap<>();
                style.put(offer.getProperty(), offer.getValue());
                content = style;
                break;
            case setAttribute:
                action = ViewConstants.Actions.setImageSource;
                // Only a src attribute fills the content; any other attribute leaves it null while
                // the action still becomes setImageSource.
                if (offer.getAttribute() == ViewConstants.Attributes.src) {
                    content = offer.getValue();
                }
                break;
            case undoSetContent:
                action = ViewConstants.Actions.undoSetHtml;
                break;
            case undoSetAttribute:
                action = ViewConstants.Actions.undoSetImageSource;
                break;
            default:
                action = offer.getAction();
                content = offer.getContent();
                break;
        }
    }

    public ViewConstants.Actions getAction() {
        return action;
    }

    public void setAction(ViewConstants.Actions action) {
        this.action = action;
    }

    public String getSelector() {
        return selector;
    }

    public String getViewName() {
        // Example: selector "Home@banner" gives "home", and a selector with no @ gives the whole
        // selector lower-cased.
        return getSelector().split("@")[0].toLowerCase();
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    public void setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    public boolean deepEquals(Offer other) {
        // Action, selector and content each match when both are null or equals holds; id is not
        // compared, so two offers with different ids can still be equal.
        return
                (((getAction() == null) && (other.getAction() == null)) ||
                        ((getAction() != null) && getAction().equals(other.getAction()))) &&

                        (((getSelector() == null) && (other.getSelector() == null)) ||
                                ((getSelector() != null) && getSelector().equals(other.getSelector()))) &&

                        (((getContent() == null) && (other.getContent() == null)) ||
                                ((getContent() != null) && getContent().equals(other.getContent()))) &&

                        (getScreenOrientation() == other.getScreenOrientation());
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
}
