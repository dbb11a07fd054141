/*
 * Carries the identifiers tied to a view delivery, namely customer ids, tntId, marketing cloud
 * visitor id, third-party id and key. Apart from the accessors, it adds only an emptiness check
 * across all five.
 */
package com.adobe.target.mobile.networking.model;

import android.support.annotation.Keep;

import com.adobe.target.mobile.util.ConfigUtil;

import java.util.List;
import java.util.Map;

@Keep
public class ViewDeliveryId {
    private List<Map<String, String>> customerIds;
    private String tntId;
    private String marketingCloudVisitorId;
    private String thirdPartyId;
    private String key;

    public List<Map<String, String>> getCustomerIds() {
        return customerIds;
    }

    public void setCustomerIds(List<Map<String, String>> customerIds) {
        this.customerIds = customerIds;
    }

    public String getTntId() {
        return tntId;
    }

    public void setTntId(String tntId) {
        this.tntId = tntId;
    }

    public String getMarketingCloudVisitorId() {
        return marketingCloudVisitorId;
    }

    public void setMarketingCloudVisitorId(String marketingCloudVisitorId) {
        this.marketingCloudVisitorId = marketingCloudVisitorId;
    }

    public String getThirdPartyId() {
        return thirdPartyId;
    }

    public void setThirdPartyId(String thirdPartyId) {
        this.thirdPartyId = thirdPartyId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Returns true only when all five values are null or empty under ConfigUtil.isNullOrEmpty. For
     * example, a key alone makes it false, and an empty customerIds list counts as absent.
     */
    public boolean isEmpty() {
        return ConfigUtil.isNullOrEmpty(tntId) &&
                ConfigUtil.isNullOrEmpty(marketingCloudVisitorId) &&
                ConfigUtil.isNullOrEmpty(thirdPartyId) &&
                ConfigUtil.isNullOrEmpty(key) &&
                ConfigUtil.isNullOrEmpty(customerIds);
    }
}
