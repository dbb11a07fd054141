/*
 * Holds the identity, Experience Cloud, notification and property data for a Target delivery call
 * and serializes it with toJson. Values are set on the builder and copied once by the private
 * constructor, which only build calls. toJson adds each optional section only when it has data,
 * always adds context from JsonPayloads, and adds qaMode when TargetPreferences holds preview
 * parameters. The JSON arrays and objects are shared by reference with the builder, not copied.
 */
package com.adobe.target.mobile.networking.model;

import com.adobe.target.mobile.util.ConfigUtil;
import com.adobe.target.mobile.util.JsonPayloads;
import com.adobe.target.mobile.networking.TargetTypes;
import com.adobe.target.mobile.preferences.TargetPreferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Contains data used to request an offer
 */
public class DeliveryRequest {
    private String tntId;
    private String thirdPartyId;
    private String marketingCloudVisitorId;
    private JsonArray customerIds;
    private JsonObject audienceManagerData;
    private int environmentId;
    private String token;
    private JsonArray notifications;

    public String toJson() {
        JsonObject deliveryRequest = new JsonObject();

        //id
        JsonObject identity = buildIdentity();
        // An empty identity object is left out rather than sent as {}.
        if (identity.size() > 0) {
            deliveryRequest.add(TargetTypes.ParameterName.id.name(), identity);
        }

        //experiencecloud
        JsonObject experienceCloud = buildExperienceCloud();
        // buildExperienceCloud always adds analytics, so this object is never empty and the
        // section goes into every request.
        if (experienceCloud.size() > 0) {
            deliveryRequest.add(TargetTypes.ParameterName.experienceCloud.name(), experienceCloud);
        }

        //notifications
        if (notifications != null) {
            // Only null is checked, so an empty array is still sent.
            deliveryRequest.add(TargetTypes.ParameterName.notifications.name(), notifications);
        }

        //environmentId
        if (environmentId > 0) {
            deliveryRequest.addProperty(TargetTypes.ParameterName.environmentId.name(), environmentId);
        }

        // property is sent only with a non-empty token, which makes the same check inside
        // buildProperty always pass here.
        if (!ConfigUtil.isNullOrEmpty(token)) {
            JsonObject property = buildProperty();
            deliveryRequest.add(TargetTypes.ParameterName.property.name(), property);
        }

        //context
        JsonObject context = JsonPayloads.buildContext();
        // Added without conditions, so every payload carries context.
        deliveryRequest.add(TargetTypes.ParameterName.context.name(), context);

        if (!ConfigUtil.isNullOrEmpty(TargetPreferences.getInstance().getPreviewParams())) {
            deliveryRequest.add(TargetTypes.ParameterName.qaMode.name(), JsonPayloads.buildQaMode());
        }

        // JsonObject keeps insertion order, so keys come out as id, experienceCloud,
        // notifications, environmentId, property, context, qaMode.
        return deliveryRequest.toString();
    }

    /**
     * Each identifier is included only when ConfigUtil.isNullOrEmpty rejects it, so the object may
     * end up empty.
     */
    private JsonObject buildIdentity() {
        JsonObject identityObject = new JsonObject();

        if (!ConfigUtil.isNullOrEmpty(tntId)) {
            identityObject.addProperty(TargetTypes.ParameterName.tntId.name(), tntId);
        }

        if (!ConfigUtil.isNullOrEmpty(thirdPartyId)) {
            identityObject.addProperty(TargetTypes.ParameterName.thirdPartyId.name(), thirdPartyId);
        }

        if (!ConfigUtil.isNullOrEmpty(marketingCloudVisitorId)) {
            identityObject.addProperty(TargetTypes.ParameterName.marketingCloudVisitorId.name(), marketingCloudVisitorId);
        }

        if (!ConfigUtil.isNullOrEmpty(customerIds)) {
            identityObject.add(TargetTypes.ParameterName.customerIds.name(), customerIds);
        }

        return identityObject;
    }

    /**
     * Build object containing Experience Cloud specific data
     * @return Data structure containing audiencemanager and analytic data
     */
    private JsonObject buildExperienceCloud() {
        JsonObject experienceCloudObject = new JsonObject();

        // Included only when the audience data is non-empty; analytics follows in every case.
        if (!ConfigUtil.isNullOrEmpty(audienceManagerData)) {
            experienceCloudObject.add(TargetTypes.ParameterName.audienceManager.name(), audienceManagerData);
        }

        JsonObject analyticObject = JsonPayloads.buildAnalytics();
        experienceCloudObject.add(TargetTypes.ParameterName.analytics.name(), analyticObject);

        return experienceCloudObject;
    }

    private JsonObject buildProperty() {
        JsonObject propertyObject = new JsonObject();
        if (!ConfigUtil.isNullOrEmpty(token)) {
            propertyObject.addProperty(TargetTypes.ParameterName.token.name(), token);
        }

        return propertyObject;
    }

    /**
     * Copies references, so changing a JsonArray or JsonObject after build also changes later
     * toJson output.
     */
    private DeliveryRequest(DeliveryRequestBuilder deliveryRequestBuilder) {
        this.tntId = deliveryRequestBuilder.tntId;
        this.thirdPartyId = deliveryRequestBuilder.thirdPartyId;
        this.marketingCloudVisitorId = deliveryRequestBuilder.marketingCloudVisitorId;
        this.customerIds = deliveryRequestBuilder.customerIds;
        this.audienceManagerData = deliveryRequestBuilder.audienceManagerData;
        this.environmentId = deliveryRequestBuilder.environmentId;
        this.token = deliveryRequestBuilder.token;
        this.notifications = deliveryRequestBuilder.notifications;
    }

    public static class DeliveryRequestBuilder {
        private String tntId;
        private String thirdPartyId;
        private String marketingCloudVisitorId;
        private JsonArray customerIds;
        private JsonObject audienceManagerData;
        private int environmentId;
        private String token;
        private JsonArray notifications;

        /**
         * Unlike thirdPartyId and marketingCloudVisitorId, a null here replaces an earlier value.
         * For example, tntId("a").tntId(null) leaves null, while
         * thirdPartyId("a").thirdPartyId(null) keeps "a".
         */
        public DeliveryRequestBuilder tntId(String tntId) {
            this.tntId = tntId;
            return this;
        }

        public DeliveryRequestBuilder thirdPartyId(String thirdPartyId) {
            if (thirdPartyId != null) {
                this.thirdPartyId = thirdPartyId;
            }
            return this;
        }

        public DeliveryRequestBuilder marketingCloudVisitorId(String marketingCloudVisitorId) {
            if (marketingCloudVisitorId != null) {
                this.marketingCloudVisitorId = marketingCloudVisitorId;
            }
            return this;
        }

        public DeliveryRequestBuilder customerIds(JsonArray customerIds) {
            this.customerIds = customerIds;
            return this;
        }

        public DeliveryRequestBuilder audienceManagerData(JsonObject audienceManagerData) {
            this.audienceManagerData = audienceManagerData;
            return this;
        }

        /**
         * Left at 0 when not called, which toJson treats as absent.
         */
        public DeliveryRequestBuilder environmentId(int environmentId) {
            this.environmentId = environmentId;
            return this;
        }

        public DeliveryRequestBuilder token(String token) {
            this.token = token;
            return this;
        }

        public DeliveryRequestBuilder notifications(JsonArray notifications) {
            this.notifications = notifications;
            return this;
        }

        /**
         * Each call makes a new request from the builder's current values, so a builder can be
         * reused after further setter calls.
         */
        public DeliveryRequest build() {
            return new DeliveryRequest(this);
        }
    }
}
