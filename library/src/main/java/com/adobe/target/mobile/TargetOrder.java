package com.adobe.target.mobile;

import android.support.annotation.Keep;

import java.util.List;

/**
 * Order parameters of a delivery request; the field names are the request's keys.
 */
@Keep
public class TargetOrder {

    private String id;
    private double total;
    private List<String> purchasedProductIds;

    public TargetOrder(String id, double total, List<String> purchasedProductIds) {
        this.id = id;
        this.total = total;
        this.purchasedProductIds = purchasedProductIds;
    }

    public String getId() {
        return id;
    }

    public double getTotal() {
        return total;
    }

    public List<String> getPurchasedProductIds() {
        return purchasedProductIds;
    }
}
