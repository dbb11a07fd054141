package com.adobe.target.mobile.networking.model;

import android.support.annotation.Keep;

import com.adobe.target.mobile.core.ViewConstants;
import com.adobe.target.mobile.model.Offer;

import java.util.List;

/**
 * An option of a prefetched view: for the actions type its content is the offers to apply.
 */
@Keep
public class ViewOption {
    private ViewConstants.OptionType type;
    private List<Offer> content;
    private String eventToken;

    public ViewConstants.OptionType getType() {
        return type;
    }

    public List<Offer> getOffers() {
        return content;
    }

    public String getEventToken() {
        return eventToken;
    }
}
