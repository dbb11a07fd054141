package com.adobe.target.mobile;

import android.support.annotation.Keep;

/**
 * Product parameters of a delivery request; the field names are the request's keys.
 */
@Keep
public class TargetProduct {

    private String id;
    private String categoryId;

    public TargetProduct(String id, String categoryId) {
        this.id = id;
        this.categoryId = categoryId;
    }

    public String getId() {
        return id;
    }

    public String getCategoryId() {
        return categoryId;
    }
}
