/*
 * Gson model of the SDK configuration, read in either of two shapes: a nested object with an "a"
 * member under "target", "marketingCloud" or "experienceCloud", or a flat dotted key such as
 * "target.clientCode". Each value getter prefers the nested form whenever that object is present,
 * even if its "a" is null, and falls back to the flat key otherwise.
 */
package com.adobe.target.mobile.model;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class ADBMobileConfig {
    @SerializedName("target")
    private TargetConfig target;

    @SerializedName("marketingCloud")
    private MarketingCloud marketingCloud;

    @SerializedName("experienceCloud")
    private ExperienceCloud experienceCloud;

    @SerializedName("target.clientCode")
    private String targetClientCode;

    @SerializedName("marketingCloud.org")
    private String marketingCloudOrg;

    @SerializedName("experienceCloud.org")
    private String experienceCloudOrg;

    public String getTargetClientCode() {
        return target != null ? target.getValue() : targetClientCode;
    }

    public String getMarketingCloudOrg() {
        return marketingCloud != null ? marketingCloud.getValue() : marketingCloudOrg;
    }

    public String getExperienceCloudOrg() {
        return experienceCloud != null ? experienceCloud.getValue() : experienceCloudOrg;
    }

    public TargetConfig getTarget() {
        return target;
    }

    public MarketingCloud getMarketingCloud() {
        return marketingCloud;
    }

    public ExperienceCloud getExperienceCloud() {
        return experienceCloud;
    }

    public boolean isValidConfig() {
        // Valid when a client code is present along with at least one of the two org ids.
        return (getExperienceCloudOrg() != null || getMarketingCloudOrg() != null) && getTargetClientCode() != null;
    }

    /**
     * All three inner classes have the same shape: one string read from the JSON member "a".
     */
    public class TargetConfig {
        @SerializedName("a")
        String value;

        public String getValue() {
            return value;
        }
    }

    public class MarketingCloud {
        @SerializedName("a")
        String value;

        public String getValue() {
            return value;
        }
    }

    public class ExperienceCloud {
        @SerializedName("a")
        String value;

        public String getValue() {
            return value;
        }
    }
}
