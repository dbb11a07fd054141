/*
 * Carries four optional credential strings (client id, auth token, tenant id, imsOrgId) and
 * serializes them into a JSON object through the JsonModel abstraction. Values are set once by a
 * constructor and read back through package-private getters.
 */
package com.adobe.target.mobile;

/**
 * Value object for auth data
 */
public class AuthData {
    private String authToken;
    private String clientId;
    private String tenantId;
    private String imsOrgId;

    /**
     * Leaves all four fields null, so toJsonObject on such an instance yields {}.
     */
    AuthData() {}

    public AuthData(String clientId, String authToken, String tenantId, String imsOrgId) {
        this.clientId = clientId;
        this.authToken = authToken;
        this.tenantId = tenantId;
        this.imsOrgId = imsOrgId;
    }

    String getClientId() {
        return clientId;
    }

    String getAuthToken() {
        return authToken;
    }

    String getTenantId() {
        return tenantId;
    }

    String getImsOrgId() {
        return imsOrgId;
    }

    /**
     * One JsonConverter shared by all instances; toJsonObject uses it only to create an empty
     * object to fill.
     */
    private static final JsonModel jsonProvider = new JsonConverter();
    /**
     * Serializes the argument, not this instance, and returns null for null input. Null or empty
     * fields are left out, e.g. AuthData("c", "", null, "o") yields an object with only clientId c
     * and imsOrgId o.
     */
    public JsonModel.JsonObject toJsonObject(AuthData authData) {
        if (authData == null) {
            return null;
        }

        try {
            JsonModel.JsonObject jsonObject = jsonProvider.parseObject("{}");
            if (!TargetUtils.isNullOrEmpty(authData.getAuthToken())) {
                jsonObject.put("authToken", authData.getAuthToken());
            }

            if (!TargetUtils.isNullOrEmpty(authData.getClientId())) {
                jsonObject.put("clientId", authData.getClientId());
            }

            if (!TargetUtils.isNullOrEmpty(authData.getTenantId())) {
                jsonObject.put("tenantId", authData.getTenantId());
            }

            if (!TargetUtils.isNullOrEmpty(authData.getImsOrgId())) {
                jsonObject.put("imsOrgId", authData.getImsOrgId());
            }
            return jsonObject;
        } catch (TargetException exception) {
            Logger.debug(TargetConstants.TAG, "Unable to create authData" + exception);
            return null;
        }
    }
}
