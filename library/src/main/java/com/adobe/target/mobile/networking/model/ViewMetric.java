/*
 * Describes one view metric by its type, selector and event token, and can report whether it is a
 * click metric.
 */
package com.adobe.target.mobile.networking.model;

import android.support.annotation.Keep;

import com.adobe.target.mobile.networking.TargetTypes;

@Keep
public class ViewMetric {
    private String type;
    private String selector;
    private String eventToken;

    public String getEventToken()
    {
        return eventToken;
    }

    public String getType()
    {
        return type;
    }
    public String getSelector()
    {
        return selector;
    }

    public void setEventToken(String token)
    {
        this.eventToken = token;
    }

    public void setSelector(String selector)
    {
        this.selector = selector;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * Matches the lowercase name "click" case-sensitively, and type must be set first because
     * equals is called on it.
     */
    public boolean isClickTrack()
    {
        return (this.type.equals(TargetTypes.MetricType.click.name()));
    }
}
