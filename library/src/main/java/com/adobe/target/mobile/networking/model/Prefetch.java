/*
 * Carries the prefetched views and an error type string; both stay null until set, and the
 * accessors do no checking.
 */
package com.adobe.target.mobile.networking.model;

import android.support.annotation.Keep;

import java.util.List;

/**
 * Embodies the prefetch response object defined in the JSON Payload
 */
@Keep
public class Prefetch {

    private List<PrefetchView> views;
    private String errorType;

    public List<PrefetchView> getViews() {
        return views;
    }

    public void setViews(List<PrefetchView> views) {
        this.views = views;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }
}
