package com.adobe.target.mobile;

import android.support.annotation.Keep;
import android.util.Log;

import com.adobe.target.mobile.util.ConfigUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines request parameters for Target Requests
 * <p>
 * Example:
 *
 * <pre>
 *     {@code
 *
 *     TargetParameters targetParameters = new TargetParameters.Builder().build();
 *
 *     Map<String, String> parameters = new HashMap<>();
 *     parameters.put("1", "first-parameter");
 *     parameters.put("2", "second-parameter");
 *     TargetParameters targetParameters = new TargetParameters.Builder().parameters(parameters).build();
 *
 *     Map<String, String> profileParameters = new HashMap<>();
 *     profileParameters.put("profile-parameter", "example");
 *     TargetParameters targetParameters = new TargetParameters.Builder().profileParameters(profileParameters).build();
 *     }
 * </pre>
 */
@Keep
public class TargetParameters {

    private static final String TAG = TargetParameters.class.getName();

    private Map<String, String> parameters;
    private Map<String, String> profileParameters;
    private TargetProduct product;
    private TargetOrder order;

    private TargetParameters(Builder builder) {
        // A null map from the builder becomes an empty HashMap, so getParameters and
        // getProfileParameters return non-null until a setter stores null; the builder's map is
        // stored by reference, so later changes to it show here.
        this.parameters = builder.parameters != null ? builder.parameters : new HashMap<>();
        this.profileParameters = builder.profileParameters != null ? builder.profileParameters : new HashMap<>();
        this.product = builder.product;
        this.order = builder.order;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * Accepts null, which undoes the non-null guarantee of the constructor; merge skips null maps
     * without failing.
     */
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public Map<String, String> getProfileParameters() {
        return profileParameters;
    }

    public void setProfileParameters(Map<String, String> profileParameters) {
        this.profileParameters = profileParameters;
    }

    public TargetProduct getProduct() {
        return product;
    }

    public void setProduct(TargetProduct product) {
        this.product = product;
    }

    public TargetOrder getOrder() {
        return order;
    }

    public void setOrder(TargetOrder order) {
        this.order = order;
    }


    /**
     * Merges multiple {@link TargetParameters} instances into one instance by always overwriting if a value for the key exists.
     *
     * The order of operation is linear in terms of the values in the array.
     *
     * @param targetParameters Instances of {@link TargetParameters} to be merged
     * @return New instance of {@link TargetParameters} object
     */
    public static TargetParameters merge(TargetParameters... targetParameters) {

        // Later entries win: with {a=1} then {a=2, b=3} the result is {a=2, b=3}; a null entry in
        // the array is skipped.
        final Builder builder = new Builder();
        Map<String, String> localMergedParameters = new HashMap<>();
        Map<String, String> localMergedProfileParameters = new HashMap<>();
        TargetProduct localMergedProduct = null;
        TargetOrder localMergedOrder = null;

        // Merge Mbox parameters together
        for (TargetParameters targetParameter : targetParameters) {
            if (targetParameter != null) {
                // Each map is merged in its own try so a failure copying one map is logged and the
                // other map, product and order are still merged.
                try {
                    if (!ConfigUtil.isNullOrEmpty(targetParameter.getParameters())) {
                        localMergedParameters.putAll(targetParameter.getParameters());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to merge parameters");
                }

                try {
                    if (!ConfigUtil.isNullOrEmpty(targetParameter.getProfileParameters())) {
                        localMergedProfileParameters.putAll(targetParameter.getProfileParameters());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to merge profile parameters");
                }

                // This will overwrite initial set value with final value
                if (targetParameter.getProduct() != null) {
                    // Only a non-null product replaces the earlier one, so a later instance
                    // without a product keeps the last one set.
                    localMergedProduct = targetParameter.getProduct();
                }

                // This will overwrite initial set value with final value
                if (targetParameter.getOrder() != null) {
                    localMergedOrder = targetParameter.getOrder();
                }
            }
        }

        // Always returns a new instance, even for no arguments, in which case both maps are empty
        // and product and order are null.
        return builder
                .parameters(localMergedParameters)
                .profileParameters(localMergedProfileParameters)
                .product(localMergedProduct)
                .order(localMergedOrder)
                .build();


    }

    /**
     * Fluent Builder for the {@link TargetParameters} object.
     */
    public static class Builder {

        private Map<String, String> parameters;
        private Map<String, String> profileParameters;
        private TargetProduct product;
        private TargetOrder order;

        public Builder() {

        }

        /**
         * Same as the no-argument form followed by parameters(parameters).
         */
        public Builder(Map<String, String> parameters) {
            this.parameters = parameters;
        }

        public Builder parameters(Map<String, String> parameters) {
            this.parameters = parameters;
            return this;
        }

        public Builder profileParameters(Map<String, String> profileParameters) {
            this.profileParameters = profileParameters;
            return this;
        }

        public Builder product(TargetProduct product) {
            this.product = product;
            return this;
        }

        public Builder order(TargetOrder order) {
            this.order = order;
            return this;
        }

        /**
         * Maps are passed by reference; reusing the builder after build shares them with the built
         * instance.
         */
        public TargetParameters build() {
            return new TargetParameters(this);
        }

    }
}
