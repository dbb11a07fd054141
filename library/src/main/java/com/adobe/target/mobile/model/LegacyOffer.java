package com.adobe.target.mobile.model;

import android.support.annotation.Keep;

import com.adobe.target.mobile.core.ViewConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * An offer as an authoring sync message sends it; {@link #convert(List)} turns these into
 * universal offers.
 */
@Keep
public class LegacyOffer {
    long id;
    private ViewConstants.Actions action;
    private String selector;
    private String content;
    private int screenOrientation;
    private String property;
    private String value;
    private ViewConstants.Attributes attribute;

    public ViewConstants.Actions getAction() {
        return action;
    }

    public String getSelector() {
        return selector;
    }

    public String getContent() {
        return content;
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    public String getProperty() {
        return property;
    }

    public String getValue() {
        return value;
    }

    public ViewConstants.Attributes getAttribute() {
        return attribute;
    }

    /**
     * A null list gives an empty one; null entries and entries whose action is unknown are
     * skipped.
     */
    public static List<Offer> convert(List<LegacyOffer> legacyOffers) {
        List<Offer> offers = new ArrayList<>();
        if (legacyOffers == null) {
            return offers;
        }

        for (LegacyOffer legacyOffer : legacyOffers) {
            if (legacyOffer != null && legacyOffer.getAction() != null) {
                offers.add(new Offer(legacyOffer));
            }
        }
        return offers;
    }
}
