/*
 * Assembles the JSON body of a Target prefetch request from visitor identifiers, audience data,
 * environment, property token and view parameters. Callers fill the nested Builder, call build(),
 * then toJson(). The private constructor copies the builder's field values. toJson hands each
 * section to a private helper and adds the section only when it has content, except context, which
 * is added unconditionally. The qaMode section depends on preview parameters held in the
 * TargetPreferences singleton, not on anything set through the builder.
 */
package com.adobe.target.mobile.networking.model;

import com.adobe.target.mobile.preferences.TargetPreferences;
import com.adobe.target.mobile.networking.TargetTypes.ParameterName;
import com.adobe.target.mobile.util.ConfigUtil;
import com.adobe.target.mobile.util.JsonPayloads;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/*
 * Example prefetch request payload:
 * {
 *   "id":{
 *      "tntId": String,
 *      "thirdPartyId": String,
 *      "marketingCloudVisitorId": String,
 *      "customerIds": []
 *   },
 *   "experienceCloud":{
 *       "analytics": {},
 *       "audienceManager": {},
 *   },
 *   "context":{},
 *   "environmentId": int,
 *   "property":{"token":String},
 *   "prefetch":{
 *       "views":[{}],
 *   },
 *   "qaMode":{}
 * }
 */
public class PrefetchRequest {

  private String tntId;
  private String thirdPartyId;
  private String marketingCloudVisitorId;
  private JsonArray customerIds;
  private JsonObject audienceManager;
  private int environmentId;
  private String propertyToken;
  private JsonObject viewParameters;

  private PrefetchRequest(Builder builder) {
    this.tntId = builder.tntId;
    this.thirdPartyId = builder.thirdPartyId;
    this.marketingCloudVisitorId = builder.marketingCloudVisitorId;
    this.customerIds = builder.customerIds;
    this.audienceManager = builder.audienceManager;
    this.environmentId = builder.environmentId;
    this.propertyToken = builder.propertyToken;
    this.viewParameters = builder.viewParameters;
  }

  /**
   * Sections go in this order: id, experienceCloud, context, environmentId, property, prefetch,
   * qaMode. experienceCloud always carries analytics and prefetch always carries views, so both of
   * those sections are always present.
   */
  public String toJson() {
    JsonObject payloadJson = new JsonObject();

    JsonObject idJson = buildIds();
    if (idJson.size() > 0) {
      payloadJson.add(ParameterName.id.name(), idJson);
    }

    JsonObject ecJson = buildExperienceCloud();
    if (ecJson.size() > 0) {
      payloadJson.add(ParameterName.experienceCloud.name(), ecJson);
    }

    JsonObject contextJson = JsonPayloads.buildContext();
    payloadJson.add(ParameterName.context.name(), contextJson);
    // Zero is the builder's default when setEnvironmentId is never called, so an unset or
    // non-positive id leaves the key out.
    if (environmentId > 0) {
      payloadJson.addProperty(ParameterName.environmentId.name(), environmentId);
    }

    if (!ConfigUtil.isNullOrEmpty(propertyToken)) {
      JsonObject propertyJson = buildProperty();
      payloadJson.add(ParameterName.property.name(), propertyJson);
    }

    JsonObject pfJson = buildViews();
    if (pfJson.size() > 0) {
      payloadJson.add(ParameterName.prefetch.name(), pfJson);
    }

    // Whether qaMode is sent depends on global preview state, so two requests built from identical
    // builders can serialize differently.
    if (!ConfigUtil.isNullOrEmpty(TargetPreferences.getInstance().getPreviewParams())) {
      payloadJson.add(ParameterName.qaMode.name(), JsonPayloads.buildQaMode());
    }

    return payloadJson.toString();
  }

  /**
   * Each id is written only when ConfigUtil reports it non-empty. If all four are missing, the
   * result is {} and toJson drops the whole id section.
   */
  private JsonObject buildIds() {
    JsonObject idJson = new JsonObject();
    if (!ConfigUtil.isNullOrEmpty(this.tntId)) {
      idJson.addProperty(ParameterName.tntId.name(), this.tntId);
    }
    if (!ConfigUtil.isNullOrEmpty(this.thirdPartyId)) {
      idJson.addProperty(ParameterName.thirdPartyId.name(), this.thirdPartyId);
    }
    if (!ConfigUtil.isNullOrEmpty(this.marketingCloudVisitorId)) {
      idJson.addProperty(ParameterName.marketingCloudVisitorId.name(), this.marketingCloudVisitorId);
    }
    if (!ConfigUtil.isNullOrEmpty(this.customerIds)) {
      idJson.add(ParameterName.customerIds.name(), this.customerIds);
    }
    return idJson;
  }

  /**
   * audienceManager is optional, but analytics from JsonPayloads is added unconditionally, so the
   * result always has at least one key.
   */
  private JsonObject buildExperienceCloud() {
    JsonObject ecJson = new JsonObject();
    if (!ConfigUtil.isNullOrEmpty(this.audienceManager)) {
      ecJson.add(ParameterName.audienceManager.name(), this.audienceManager);
    }
    ecJson.add(ParameterName.analytics.name(), JsonPayloads.buildAnalytics());
    return ecJson;
  }

  /**
   * The guard repeats the check in toJson, so when called from there the token key is always
   * written.
   */
  private JsonObject buildProperty() {
    JsonObject propertyJson = new JsonObject();
    if (!ConfigUtil.isNullOrEmpty(this.propertyToken)) {
      propertyJson.addProperty(ParameterName.token.name(), this.propertyToken);
    }
    return propertyJson;
  }

  /**
   * Produces {"views":[view]} with exactly one view, built from a fresh empty object and the
   * configured viewParameters.
   */
  private JsonObject buildViews() {
    JsonObject pfJson = new JsonObject();
    JsonArray viewArray = new JsonArray();
    viewArray.add(JsonPayloads.buildView(new JsonObject(), this.viewParameters));
    pfJson.add(ParameterName.views.name(), viewArray);

    return pfJson;
  }

  /**
   * Unset fields stay null, or 0 for environmentId, and each section of toJson treats them as
   * absent.
   */
  public static class Builder {
    private String tntId;
    private String thirdPartyId;
    private String marketingCloudVisitorId;
    private JsonArray customerIds;
    private JsonObject audienceManager;
    private int environmentId;
    private String propertyToken;
    private JsonObject viewParameters;

    public Builder setTntId(String tntId) {
      this.tntId = tntId;
      return this;
    }

    /**
     * A null argument is ignored, so it cannot clear an earlier value. setTntId, by contrast,
     * overwrites with null.
     */
    public Builder setThirdPartyId(String thirdPartyId) {
      if (thirdPartyId != null) {
        this.thirdPartyId = thirdPartyId;
      }
      return this;
    }

    /**
     * Like setThirdPartyId, passing null keeps any earlier visitor id.
     */
    public Builder setMarketingCloudVisitorId(String marketingCloudVisitorId) {
      if (marketingCloudVisitorId != null) {
        this.marketingCloudVisitorId = marketingCloudVisitorId;
      }
      return this;
    }

    public Builder setCustomerIds(JsonArray customerIds) {
      this.customerIds = customerIds;
      return this;
    }

    public Builder setAudienceManager(JsonObject audienceManager) {
      this.audienceManager = audienceManager;
      return this;
    }

    public Builder setEnvironmentId(int environmentId) {
      this.environmentId = environmentId;
      return this;
    }

    public Builder setPropertyToken(String propertyToken) {
      this.propertyToken = propertyToken;
      return this;
    }

    public Builder setViewParameters(JsonObject viewParameters) {
      this.viewParameters = viewParameters;
      return this;
    }

    /**
     * The builder can be reused. Every request built from it receives the same JsonArray and
     * JsonObject references, so mutating them later affects all of those requests.
     */
    public PrefetchRequest build() {
      return new PrefetchRequest(this);
    }
  }
}
